/*
 * Two-level bitmap cache keyed by image URL: an in-memory map and PNG files in the app's cache
 * directory, each named by a hash of its URL. getBitmap checks memory, then disk, copying disk
 * hits into memory. saveImage downloads the image, stores it in both levels and returns it, or
 * null on any failure. LoadCacheImageAsyncTask runs saveImage off the main thread and passes the
 * result to a listener.
 */
package com.fortysevendeg.streamdin.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fortysevendeg.commons.android.objetcs.FlushedInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class CacheImage {

	/**
	 * Entries are removed only by clear(), so memory grows with every distinct URL loaded. Download
	 * tasks fill it from background threads, so it is used only through the synchronized methods.
	 */
	public static HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	
	/**
	 * Never touches the network; a miss in both levels returns null and the caller must call
	 * saveImage.
	 */
	public static Bitmap getBitmap(final Context context, final String url) {
		Bitmap bmp = null;
		
		if (existMemoryCache(url)) {
			bmp = getMemoryCache(url);
		} else {
			File file = getFileForSaveURL(context, url);
			if (file.exists()) {
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				// A file that fails to decode is not cached, so each later call tries the file
				// again.
				if (bmp != null) {
					putMemoryCache(url, bmp);
				}
			}
		}	
		return bmp;	
	}
	
	public static synchronized void clear() {
		memoryCache.clear();
	}
	
	public static Bitmap saveImage(final Context cnt, final String u) {
		Bitmap bmp = null;
		File file = getFileForSaveURL(cnt, u);
		try {
			URL url = new URL(u);
			InputStream in = url.openStream();
			try {
				bmp = BitmapFactory.decodeStream(new FlushedInputStream(in));
			} finally {
				in.close();
			}
			if (bmp != null) {
				// Memory caching comes before the file write, so if the write throws, the bitmap
				// stays in memory but this method returns null.
				putMemoryCache(u, bmp);
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 90 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				return bmp;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static synchronized void putMemoryCache(final String key, final Bitmap bmp) {
		memoryCache.put(key, bmp);
	}
	
	public static synchronized boolean existMemoryCache(final String key) {
		return memoryCache.containsKey(key);
	}
	
	public static synchronized Bitmap getMemoryCache(final String key) {
		// The nested call takes the same lock again, which Java monitors allow; a key stored with
		// a null bitmap also gives null.
		return existMemoryCache(key) ? memoryCache.get(key) : null;
	}
	
	public static String getHashFromFile(final String file) {
		// Math.abs leaves Integer.MIN_VALUE negative, so that hash gives the name "-2147483648";
		// URLs whose hashes are equal or opposite map to the same file.
		return String.valueOf(Math.abs(file.hashCode()));
	}
	
	public static File getFileForSaveURL(Context cnt, String file) {
		return new File(cnt.getCacheDir(), getHashFromFile(file));
	}
	
	/**
	 * AsyncTask for save image in cache
	 */
		public static class LoadCacheImageAsyncTask extends AsyncTask<String, Void, Void> {
			
			private Context context;
			/**
			 * Set on the background thread and read in onPostExecute; null when the download or
			 * save failed.
			 */
			private Bitmap bmp;
			private CacheImage.LoadCacheImageAsyncTaskListener OnFinishDownload;
			
			public LoadCacheImageAsyncTask(final Context context) {
				this.context = context;
			}
			
			public void setOnFinishDownload(CacheImage.LoadCacheImageAsyncTaskListener OnFinishDownload) {
				this.OnFinishDownload = OnFinishDownload;
			}
			
			@Override
			protected Void doInBackground(String... args) {
				bmp = saveImage(context, args[0]);
				
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
			
			@Override
			protected void onPostExecute(Void out) {
				super.onPostExecute(null);
				// The listener is optional, and it receives null when saveImage failed.
				if(OnFinishDownload != null) 
					OnFinishDownload.FinishDownload(bmp);
			}
		}
		
		public static interface LoadCacheImageAsyncTaskListener { 
	        public abstract void FinishDownload(Bitmap bmp);
	    }
}
