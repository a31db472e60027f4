/*
 * Static logging helpers that all write under one fixed tag. TRACE_CALL and DEBUG_LOCK read the
 * current thread's stack to name their caller, and ASSERT only logs an error line when its
 * condition is false.
 */
package com.normezo.test.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * 不带 TAG 的日志工具; ASSERT 只记录, 从不抛出
 */
public class Catlog {
    private static final String TAG = "Catlog";

    /** 记录调用者的类, 方法和参数 */
    public static void TRACE_CALL(Object... args) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // The length check gives "?" when the stack is too short to hold index 3; byte arrays
        // print element by element instead of as an array reference.
        String where = st.length > 3 ? st[3].getClassName() + "." + st[3].getMethodName() : "?";
        StringBuilder sb = new StringBuilder(where).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            sb.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : String.valueOf(arg));
        }
        Log.v(TAG, sb.append(')').toString());
    }

    public static void ASSERT(boolean cond, String msg) {
        if (!cond) {
            Log.e(TAG, "ASSERT: " + msg);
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

    public static void DEBUG_LOCK(String msg) {
        DEBUG_LOCK(msg, 1);
    }

    /** 锁跟踪, depth 为要记录的调用栈层数 */
    public static void DEBUG_LOCK(String msg, int depth) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder("[" + Thread.currentThread().getName() + "] " + msg);
        // Frames are taken from index 3 upward and stop at depth frames or at the end of the
        // stack; the one-argument form logs a single frame.
        for (int i = 0; i < depth && 3 + i < st.length; i++) {
            sb.append(" @ ").append(st[3 + i]);
        }
        Log.v(TAG, sb.toString());
    }
}
