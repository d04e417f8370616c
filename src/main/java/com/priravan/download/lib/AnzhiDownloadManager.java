/*
 * A singleton holding the application context. isNetworkDisabled is true only when Connectivity
 * reports NONE, that is, when there is no connected active network.
 */
package com.priravan.download.lib;

import android.content.Context;

import com.priravan.common.net.Connectivity;

public class AnzhiDownloadManager {
    private static AnzhiDownloadManager sInstance;
    private final Context mContext;

    private AnzhiDownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The first caller's context decides the instance, and later contexts are ignored.
     */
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
        return Connectivity.getInstance(mContext).getCurrentNetType() == Connectivity.NetType.NONE;
    }
}
