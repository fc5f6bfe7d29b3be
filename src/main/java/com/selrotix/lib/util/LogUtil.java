/*
 * Wraps android.util.Log so that tags share one prefix and messages can take format arguments.
 * makeLogTag reads the prefix when it is called, so initialise must run before classes build
 * static TAG fields such as TwitterSession's; tags built earlier have no prefix.
 */
package com.selrotix.lib.util;

import android.util.Log;

/**
 * Log helpers: tags carry the prefix set by initialise, and messages may be String.format
 * patterns with their arguments.
 */
public class LogUtil {

	private static String sPrefix = "";

	public static void initialise(String prefix) {
		sPrefix = prefix;
	}

	public static String makeLogTag(String name) {
		return sPrefix + name;
	}

	public static void d(String tag, String message, Object... args) {
		Log.d(tag, format(message, args));
	}

	public static void i(String tag, String message, Object... args) {
		Log.i(tag, format(message, args));
	}

	public static void w(String tag, String message, Object... args) {
		Log.w(tag, format(message, args));
	}

	public static void e(String tag, String message, Object... args) {
		Log.e(tag, format(message, args));
	}

	/**
	 * The compiler picks this overload over the varargs one when the third argument is a
	 * Throwable, so the stack trace is logged.
	 */
	public static void e(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}

	private static String format(String message, Object... args) {
		// Without arguments the message is logged as it is, so a literal % in it cannot break
		// String.format; e.g. d(tag, "100%") logs "100%".
		return args.length == 0 ? message : String.format(message, args);
	}
}
