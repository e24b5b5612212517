package com.fortysevendeg.streamdin.android.main;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
