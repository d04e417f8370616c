package com.priravan.download.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AnzhiDownloadManager {
    private static AnzhiDownloadManager sInstance;
    private final Context mContext;

    private AnzhiDownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AnzhiDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnzhiDownloadManager(context);
        }
        return sInstance;
    }

    /**
     * 没有已连接的网络
     */
    public boolean isNetworkDisabled() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }
}
