// Part of the ads SDK that no registry serves, written from its callers (AdManager and the SDK parts beside it).
package com.beltetor.sdk.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Logging over android.util.Log. The message is a format with its arguments; the areas (OR-ed
 * Area values) lead the line.
 */
public final class Logger {

	private static final String TAG = "AdsSdk";

	private Logger() {
	}

	public static void v(int areas, String format, Object... args) {
		Log.v(TAG, line(areas, format, args));
	}

	public static void d(int areas, String format, Object... args) {
		Log.d(TAG, line(areas, format, args));
	}

	public static void e(int areas, String format, Object... args) {
		Log.e(TAG, line(areas, format, args));
	}

	public static void e(int areas, Throwable throwable, String format, Object... args) {
		Log.e(TAG, line(areas, format, args), throwable);
	}

	/**
	 * The calling method and the few that called it, as "Class.method:line < Class.method:line".
	 */
	public static String getShortStack() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder shortStack = new StringBuilder();

		// [0] is getStackTrace, [1] this method
		for (int i = 2; (i < stack.length) && (i < 6); ++i) {
			String className = stack[i].getClassName();

			if (shortStack.length() > 0) {
				shortStack.append(" < ");
			}
			shortStack.append(className.substring(className.lastIndexOf('.') + 1))
					.append('.').append(stack[i].getMethodName())
					.append(':').append(stack[i].getLineNumber());
		}

		return shortStack.toString();
	}

	private static String line(int areas, String format, Object... args) {
		StringBuilder line = new StringBuilder("[");

		for (Area area : Area.values()) {
			if ((areas & area.value()) != 0) {
				line.append((line.length() > 1) ? "|" : "").append(area.name());
			}
		}

		line.append("] ").append((args.length == 0) ? format : String.format(Locale.US, format, args));
		return line.toString();
	}
}
