/*
 * Holds download settings in static fields and builds the storage paths used by downloads and the
 * image cache. The protected getters only return those fields, which stay null or 0 until
 * assigned. The path methods read the external storage root and the app's package name on every
 * call.
 */
package com.priravan.download.lib;

import android.content.Context;
import android.os.Environment;

import com.priravan.download.lib.model.AnzhiDownloadInfo;

/**
 * 下载一些配置信息
 */
public class AnzhiDownloadConfig {
    private static String sDownloadDir = null;
    private static String sBackupDownloadDir = null;
    private static int[] sRedirectCodes;
    private static int[] sReportHeaderCodes;
    private static String[] sDomains;
    private static int sRedirectType = 0;
    private static String[] sDownloadDomains;
    private static int sVersionCode = 0;

    protected static String[] getAllowedDownloadDomains() {
        return sDomains;
    }

    protected static int[] getRedirectCodes() {
        return sRedirectCodes;
    }

    protected static int[] getReportHeaderCodes() {
        return sReportHeaderCodes;
    }

    protected static int getRedirectOptType() {
        return sRedirectType;
    }

    protected static String[] getDownloadDomains() {
        return sDownloadDomains;
    }

    protected static int getVersionCode() {
        return sVersionCode;
    }

    public static String getDownloadDir(Context context, long aid,
            String packageName) {
        // A negative aid picks the app-private "plugin" directory that Context.getDir creates. Any
        // other aid, including 0, goes to Download/<package name> on external storage; packageName
        // is not read.
        if (aid < 0) {
            return context.getDir("plugin", Context.MODE_PRIVATE)
                    .getAbsolutePath();
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + "Download" + "/" + context.getPackageName();
        }
    }

    public static String getBackDownloadDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + "Download1" + "/" + context.getPackageName();
    }

    /**
     * Every download info gets the same shared external Download directory; dInfo is not read.
     */
    public static String getImgCacheDir(AnzhiDownloadInfo dInfo) {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + "Download";
    }
}
