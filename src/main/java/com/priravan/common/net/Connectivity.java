/*
 * A process-wide singleton that reads the active network from ConnectivityManager. Every query
 * first goes through getActiveNetwork, so a missing or disconnected network counts as NONE or
 * false. getCurrentNetType sorts mobile networks by the prefix of their APN. getCurrentApnInfo
 * adds the country code from TelephonyManager and the system default proxy.
 */
package com.priravan.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 读取当前网络类型与接入点
 */
public class Connectivity {

    public enum NetType {
        WIFI, CMWAP, CTWAP, UNIWAP, MOBILE, OTHER, NONE
    }

    private static Connectivity sInstance;
    private final Context mContext;

    private Connectivity(Context context) {
        // Keeping the application context stops the singleton from holding on to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * The first caller's context decides the instance, and later contexts are ignored.
     */
    public static synchronized Connectivity getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Connectivity(context);
        }
        return sInstance;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is active but not connected is treated the same as no network.
        return info != null && info.isConnected() ? info : null;
    }

    public boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMobileAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public NetType getCurrentNetType() {
        NetworkInfo info = getActiveNetwork();
        if (info == null) {
            return NetType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetType.WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetType.OTHER;
        }
        // The APN is lowercased, so "CMWAP" and "cmwap" match the same case. A null APN becomes
        // "", which falls through to MOBILE. For example, "3gwap" gives UNIWAP and "cmnet" gives
        // MOBILE.
        String apn = info.getExtraInfo() == null ? "" : info.getExtraInfo().toLowerCase();
        if (apn.startsWith("cmwap")) {
            return NetType.CMWAP;
        }
        if (apn.startsWith("ctwap")) {
            return NetType.CTWAP;
        }
        if (apn.startsWith("uniwap") || apn.startsWith("3gwap")) {
            return NetType.UNIWAP;
        }
        return NetType.MOBILE;
    }

    public String getCurrentNetTypeName() {
        NetworkInfo info = getActiveNetwork();
        if (info == null) {
            return NetType.NONE.name();
        }
        // A mobile network reports its subtype name, such as "LTE"; any other type reports its
        // type name, such as "WIFI".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : info.getTypeName();
    }

    @SuppressWarnings("deprecation")
    public ApnInfo getCurrentApnInfo() {
        NetworkInfo info = getActiveNetwork();
        String mcc = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // The operator string starts with the three-digit mobile country code, so "31026" gives
        // "310". Shorter or missing values leave mcc as "".
        if (operator != null && operator.length() >= 3) {
            mcc = operator.substring(0, 3);
        }
        // Proxy.getDefaultHost is null and getDefaultPort is -1 when no proxy is set.
        return new ApnInfo(info == null ? null : info.getExtraInfo(), android.net.Proxy.getDefaultHost(),
                android.net.Proxy.getDefaultPort(), mcc, getCurrentNetType());
    }
}
