/*
 * Thin wrappers over android.util.Log that all use one tag. markStart and elapsed share one static
 * start time, so a second markStart restarts the timer for every caller.
 */
package com.priravan.common.util;

import android.util.Log;

/**
 * 统一的日志输出，所有日志使用同一个TAG
 */
public class LogUtils {
    public static final String TAG = "priravan";
    /**
     * Zero until markStart is first called, so an earlier elapsed prints milliseconds since the
     * epoch.
     */
    private static long sStartTime;

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(Throwable e) {
        Log.w(TAG, e);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        // Logs the throwable with an empty message.
        Log.e(TAG, "", e);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    /**
     * 开始计时，elapsed打印从此刻起经过的时间
     */
    public static void markStart(String msg) {
        sStartTime = System.currentTimeMillis();
        Log.d(TAG, msg);
    }

    public static void elapsed(String msg) {
        Log.d(TAG, msg + " (" + (System.currentTimeMillis() - sStartTime) + "ms)");
    }
}
