package com.prirator.tools;

import android.util.Log;

import com.prirator.app.MyApplication;

/**
 * App log: android.util.Log when Config.SHOWLOG, and a file per tag through LogTool when
 * Config.WRITELOG. LogTool has no verbose level, so v lines are written as D.
 */
public class ML {

	public static void v(String tag, String msg) {
		if (Config.SHOWLOG) Log.v(tag, msg);
		if (Config.WRITELOG && logTool() != null) logTool().d(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (Config.SHOWLOG) Log.d(tag, msg);
		if (Config.WRITELOG && logTool() != null) logTool().d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (Config.SHOWLOG) Log.i(tag, msg);
		if (Config.WRITELOG && logTool() != null) logTool().i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (Config.SHOWLOG) Log.w(tag, msg);
		if (Config.WRITELOG && logTool() != null) logTool().w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (Config.SHOWLOG) Log.e(tag, msg);
		if (Config.WRITELOG && logTool() != null) logTool().e(tag, msg);
	}

	/**
	 * Null until the application has been created.
	 */
	private static LogTool logTool() {
		MyApplication app = MyApplication.getInstance();
		return app == null ? null : LogTool.getInstance(app);
	}
}
