package lib.common.util.log;

import android.util.Log;

/**
 * Stand-in for the outside logging library that no registry serves: a small logger written from
 * its callers, writing through android.util.Log.
 */
public class Logger {

	/** Nothing is written while this is false. */
	public static boolean enabled = true;
	/** The lowest android.util.Log priority written (Log.DEBUG = 3 ... Log.ERROR = 6). */
	public static int level = Log.DEBUG;
	/** debug(...) lines are written only in a debug build. */
	public static boolean debugBuild = true;

	private static boolean writes(int priority) {
		return enabled && priority >= level;
	}

	public static void debug(String tag, String msg) {
		if (debugBuild && writes(Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void log(String tag, String msg) {
		if (writes(Log.INFO)) {
			Log.i(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (writes(Log.ERROR)) {
			Log.e(tag, msg);
		}
	}

	public static void error(String tag, String msg, Throwable t) {
		if (writes(Log.ERROR)) {
			Log.e(tag, msg, t);
		}
	}
}
