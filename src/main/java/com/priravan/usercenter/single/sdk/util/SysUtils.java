/*
 * Reports the SDK version and channel fixed at build time, and whether external storage can be
 * used.
 */
package com.priravan.usercenter.single.sdk.util;

import android.content.Context;
import android.os.Environment;

import com.priravan.usercenter.single.plugin.BuildConfig;

public class SysUtils {

    /**
     * SDK版本
     */
    public static String getVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 渠道号
     */
    public static String getc(Context context) {
        return BuildConfig.CHANNEL_ID;
    }

    public static boolean isSDCardAvailable() {
        // True only for MEDIA_MOUNTED, which means read-write; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
