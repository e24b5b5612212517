package com.fortysevendeg.streamdin.android.utils;

import android.app.Application;
import android.util.Log;

/**
 * Logs an uncaught exception with the application it happened in, then hands it on to the handler
 * it wraps.
 */
public class UncaughtExceptionHandler47Deg implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	private Application application;

	public UncaughtExceptionHandler47Deg(Thread.UncaughtExceptionHandler defaultHandler, Application application) {
		this.defaultHandler = defaultHandler;
		this.application = application;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(application.getPackageName(), "Uncaught exception in thread " + thread.getName(), ex);
		defaultHandler.uncaughtException(thread, ex);
	}
}
