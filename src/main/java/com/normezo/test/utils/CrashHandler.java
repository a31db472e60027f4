/*
 * Installs a process-wide uncaught-exception handler that logs each crash's stack trace through
 * Debug.fi. It then hands the exception on to whatever default handler was set before it. init
 * must run first; until then getInstance returns null.
 */
package com.normezo.test.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 本类将未捕获的异常进行保存
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "crash";
	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;

	private CrashHandler() {
		// The previous default is saved before being replaced, so uncaughtException can still pass
		// crashes along to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public static void init() {
		if (instance == null) {
			instance = new CrashHandler();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Throwable ex) {
		// A null throwable only logs a notice, and no trace is written.
		if (ex == null) {
			Debug.fi(TAG, "Throwable is null!!!");
			return;
		}

		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		Debug.fi(TAG, "\n" + sb.toString());
	}
}
