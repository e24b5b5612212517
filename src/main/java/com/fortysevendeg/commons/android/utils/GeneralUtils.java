package com.fortysevendeg.commons.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.util.TypedValue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Date;

public class GeneralUtils {

	/**
	 * Returns false below Honeycomb and whenever the reflective lookup or call throws, so an
	 * unknown device counts as not a tablet.
	 */
	public static boolean isTabletDevice(Context context) {
		boolean device_large = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration con = context.getResources().getConfiguration();
			try {
				// The method is looked up by reflection, so a missing method only reaches the
				// catch below and does not fail class loading.
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				device_large = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception x) {
				x.printStackTrace();
				device_large = false;
			}
		}
		return device_large;
	}

	/**
	 * This method converts density independent pixels to device specific pixels.
	 * 
	 * @param cnt
	 *            Context to get resources and device specific display metrics
	 * @param dip
	 *            A value in dip unit which we need to convert into px
	 * @return An int value to represent the px equivalent to the dip value
	 */
	public static int dip2px(Context cnt, int dip) {
		// The cast truncates toward zero; for example, 10 dip at density 1.5 gives 15 px, and 3
		// dip at density 0.75 gives 2.25, which becomes 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, cnt.getResources()
				.getDisplayMetrics());
	}

	/**
	 * Return the loader manager for this activity, creating it if needed. This depends on work done
	 * in the Android support package, so it's only available for objects of class FragmentActivity.
	 * For Context objects of other classes, it will return null
	 */
	public static LoaderManager getLoaderManager(Context context) {
		// This tests the runtime class, so subclasses of FragmentActivity also get a loader
		// manager.
		if (FragmentActivity.class.isAssignableFrom(context.getClass())) {
			return ((FragmentActivity) context).getSupportLoaderManager();
		} else {
			return null;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
	 * owns both. A read or write error is thrown to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		while (true) {
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1) {
				break;
			}
			os.write(bytes, 0, count);
		}
	}

	/**
	 * Returns null when the query has no rows. getColumnIndexOrThrow throws if the DATA column is
	 * absent. The cursor is managed by the activity.
	 */
	public static String getFilenameFromUri(Uri parentUri, Activity parentActivity) {
		Cursor cursor;
		int column_index;
		String result = null;

		cursor = parentActivity.managedQuery(parentUri, null, "", null, null);

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			result = cursor.getString(column_index);
		}
		return result;
	}

	/**
	 * Copies file from source location to destination location
	 * 
	 * @param srFile
	 *            source file path
	 * @param dtFile
	 *            destination file path
	 */
	public static void copy(String srFile, String dtFile) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(srFile);
			fos = new FileOutputStream(dtFile);
			// Closing each stream below also closes its channel.
			FileChannel src = fis.getChannel();
			FileChannel dst = fos.getChannel();

			// copy the contents
			src.transferTo(0, src.size(), dst);
		} finally {
			// Errors reach the caller; both streams are closed either way.
			if (fis != null) {
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	public static String timeElapseUntilNow(Date past) {
		return diffDate(new Date(), past);
	}

	/**
	 * Partial seconds are dropped. For example, 3725 s gives "1h 2m" and 90061 s gives "1d 1h". A
	 * past later than now gives "0s".
	 */
	public static String diffDate(Date now, Date past) {
		long diffSeconds;
		if (past.after(now)) {
			diffSeconds = 0;
			return diffSeconds + "s";
		} else {
			diffSeconds = (now.getTime() - past.getTime()) / 1000;

			long diffMinutes = diffSeconds / 60;
			long diffHours = diffMinutes / 60;
			long diffDays = diffHours / 24;
			if (diffSeconds < 60) {
				return diffSeconds + "s";
			} else if (diffMinutes < 60) {
				return diffMinutes + "m " + diffSeconds % 60 + "s";
			} else if (diffHours < 24) {
				return diffHours + "h " + diffMinutes % 60 + "m";
			} else {
				return diffDays + "d " + diffHours % 24 + "h";
			}
		}
	}

	public static boolean availablePushNotification() {
		// True on API level 8 and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * True as soon as any network reports CONNECTED. A null manager or a null info array gives
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			Log.d("NETWORK", "No network connection available");
		} else {
			// Get all connectivity-info.
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An opaque colour loses its "ff" alpha prefix, so 0xFF336699 gives "336699", while 0x80336699
	 * stays "80336699". toHexString drops leading zeros, so an alpha below 0x10 yields seven
	 * digits.
	 */
	public static String getColor(Context context, String id) {
		Resources resources = context.getResources();
		int color = resources.getColor(resources.getIdentifier(id, "color", context.getPackageName()));
		String hex = Integer.toHexString(color);
		if (hex.startsWith("ff")) {
			if (hex.length() >= 8)
				return hex.substring(2);
		}

		return hex;
	}

	/**
	 * This uses the same by-name lookup as getColor. An unknown name resolves to id 0, for which
	 * Resources throws NotFoundException.
	 */
	public static float getDimension(Context context, String id) {
		Resources resources = context.getResources();
		return resources
				.getDimension(resources.getIdentifier(id, "dimen", context.getPackageName()));
	}

	public static boolean getBoolean(Context context, String id) {
		Resources resources = context.getResources();
		return resources.getBoolean(resources.getIdentifier(id, "bool", context.getPackageName()));
	}

	public static String getString(Context context, String id) {
		Resources resources = context.getResources();
		return resources
				.getString(resources.getIdentifier(id, "string", context.getPackageName()));
	}

	public static int getInteger(Context context, String id) {
		Resources resources = context.getResources();
		return resources
				.getInteger(resources.getIdentifier(id, "integer", context.getPackageName()));
	}
}
