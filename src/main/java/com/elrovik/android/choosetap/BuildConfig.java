package com.elrovik.android.choosetap;

/**
 * BuildConfig is a simple way to store debug and release build configurations.
 */
public final class BuildConfig {

    public static final boolean DEBUG = true;

}
