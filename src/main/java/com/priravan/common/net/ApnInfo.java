/*
 * An immutable snapshot of the current access point, built by Connectivity.getCurrentApnInfo: APN
 * name, default proxy host and port, mobile country code and network type. The APN is null when
 * there is no connected network. toString prints these values as ApnInfo[apn,proxy:port,mcc,type].
 */
package com.priravan.common.net;

/**
 * 当前接入点信息
 */
public class ApnInfo {
    private final String mApn;
    private final String mProxy;
    private final int mPort;
    private final String mMcc;
    private final Connectivity.NetType mNetType;

    public ApnInfo(String apn, String proxy, int port, String mcc, Connectivity.NetType netType) {
        mApn = apn;
        mProxy = proxy;
        mPort = port;
        mMcc = mcc;
        mNetType = netType;
    }

    public String getApn() {
        return mApn;
    }

    public String getProxy() {
        return mProxy;
    }

    public int getPort() {
        return mPort;
    }

    public String getMcc() {
        return mMcc;
    }

    public Connectivity.NetType getNetType() {
        return mNetType;
    }

    @Override
    public String toString() {
        return "ApnInfo[" + mApn + "," + mProxy + ":" + mPort + "," + mMcc + "," + mNetType + "]";
    }
}
