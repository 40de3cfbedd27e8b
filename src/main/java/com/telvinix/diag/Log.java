/*
 * Gates each log line on one shared level: a method passes its message to android.util.Log only
 * when the set level is at or below that method's own level.
 */
package com.telvinix.diag;

/**
 * Logging over android.util.Log. Lines under the log level (android.util.Log's level numbers) are
 * dropped; the default is INFO.
 */
public final class Log {

	private static int sLogLevel = android.util.Log.INFO;

	private Log() {
	}

	/**
	 * Applies to every later call from any class; with WARN set, v, d and i lines are dropped and
	 * w and e are kept.
	 */
	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void v(String tag, String msg) {
		if (sLogLevel <= android.util.Log.VERBOSE) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (sLogLevel <= android.util.Log.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (sLogLevel <= android.util.Log.INFO) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (sLogLevel <= android.util.Log.WARN) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (sLogLevel <= android.util.Log.ERROR) {
			android.util.Log.e(tag, msg);
		}
	}
}
