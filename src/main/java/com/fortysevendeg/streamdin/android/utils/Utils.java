package com.fortysevendeg.streamdin.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.streamdin.android.main.StreamdInApplication;
import com.fortysevendeg.streamdin.android.main.UrlViewActivity;
import com.fortysevendeg.streamdin.android.objects.MyAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	private static final Pattern LINK = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);
	private static final Pattern IMAGE = Pattern.compile(".*\\.(jpe?g|png|gif)$", Pattern.CASE_INSENSITIVE);

	public static boolean isTabletDevice(Context context) {
		return GeneralUtils.isTabletDevice(context);
	}

	/**
	 * Opens the URL in the app's own browser screen.
	 */
	public static void openUrlInBrowse(String url, Context context) {
		Intent intent = new Intent(context, UrlViewActivity.class);
		intent.putExtra(UrlViewActivity.KEY_URL, url);
		context.startActivity(intent);
	}

	/**
	 * The http and https links in the text, in the order they appear.
	 */
	public static ArrayList<String> pullLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();
		Matcher m = LINK.matcher(text);
		while (m.find()) {
			links.add(m.group());
		}
		return links;
	}

	/**
	 * True when the link's path, without its query, ends in an image extension.
	 */
	public static boolean isLinkImage(String link) {
		int query = link.indexOf('?');
		return IMAGE.matcher(query < 0 ? link : link.substring(0, query)).matches();
	}

	/**
	 * Downloads the image once and decodes it at the largest power-of-two reduction that is still
	 * at least maxHeight tall.
	 */
	public static Bitmap getBitmapFromImageTweet(String url, int maxHeight) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		InputStream in = new URL(url).openStream();
		try {
			GeneralUtils.CopyStream(in, data);
		} finally {
			in.close();
		}
		byte[] bytes = data.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = 1;
		while (options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * The image from the cache, downloaded into it on a miss, scaled to width x height; null when
	 * it cannot be had.
	 */
	public static Bitmap getImage(Context context, String url, int width, int height) {
		Bitmap bmp = CacheImage.getBitmap(context, url);
		if (bmp == null) {
			bmp = CacheImage.saveImage(context, url);
		}
		return bmp == null ? null : Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	public static boolean hasMultitouch(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	/**
	 * Stores the place as the newest last search and keeps only the newest
	 * MAX_ADDRESS_SEARCHES_ROW rows.
	 */
	public static void saveAddress(MyAddress address) {
		Entity e = new Entity("searches_address");
		e.setValue("name", address.getName());
		e.setValue("latitude", address.getLatitude());
		e.setValue("longitude", address.getLongitude());
		e.save();
		ArrayList<Entity> rows = DataFramework.getInstance().getEntityList("searches_address", "", "_id desc");
		if (rows.size() > StreamdInApplication.MAX_ADDRESS_SEARCHES_ROW) {
			String oldest = String.valueOf(rows.get(StreamdInApplication.MAX_ADDRESS_SEARCHES_ROW).getId());
			DataFramework.getInstance().getDB().delete("searches_address", "_id <= ?", new String[] { oldest });
		}
	}
}
