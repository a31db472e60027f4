/*
 * Logging helpers. i and e pass a given tag through to logcat, the rest log under one fixed tag,
 * and fi also appends a timestamped line to a text file at the external storage root. The
 * assertion and TRACE methods name their caller by reading the stack through caller().
 */
package com.normezo.test.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具: i/e 写 logcat, fi 同时追加到外部存储的日志文件
 */
public class Debug {
    private static final String TAG = "SelfTest";
    public static final String LOG_FILE = "SelfTestLog.txt";

    public static void i(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" before it reaches logcat.
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 写 logcat 并把这一行追加到日志文件
     */
    public static synchronized void fi(String tag, String msg) {
        i(tag, msg);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // The file is opened in append mode and closed in finally on every call. Because the
            // method is synchronized on the class, lines from different threads don't interleave
            // in the file.
            writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE), true);
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failure to open or write is only logged; the logcat line from i has already been
            // written.
            Log.e(TAG, "fi: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void TRACE() {
        Log.d(TAG, caller());
    }

    /** 只记录, 不抛出 */
    public static void ASSERT_TRUE(boolean cond) {
        if (!cond) {
            Log.e(TAG, "ASSERT_TRUE failed at " + caller());
        }
    }

    /** 只记录, 不抛出 */
    public static void ASSERT_NOT_NULL(Object obj) {
        if (obj == null) {
            Log.e(TAG, "ASSERT_NOT_NULL failed at " + caller());
        }
    }

    public static void DEBUG(String msg) {
        Log.d(TAG, msg);
    }

    public static void INFO(String msg) {
        Log.i(TAG, msg);
    }

    public static void WARN(String msg) {
        Log.w(TAG, msg);
    }

    public static void ERROR(String msg) {
        Log.e(TAG, msg);
    }

    // [0] getStackTrace, [1] caller(), [2] the Debug method, [3] its caller
    private static String caller() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        return st.length > 3 ? st[3].toString() : "?";
    }
}
