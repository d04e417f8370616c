/*
 * Holds one app download: identity fields fixed in the constructor, progress and state that
 * change, diagnostic strings about errors and the connection, and timestamps for measuring speed.
 * Progress is written through setCurrentBytes or the synchronized addDownloadBytes, and both write
 * the same volatile field. Measuring speed needs startDownload and startCurrentDownload before the
 * transfer and endDownload after it, because getSpeed reads all three values together. clone gives
 * a snapshot copied field by field, and toString puts the diagnostic fields on one line.
 */
package com.priravan.download.lib.model;

import com.priravan.common.net.ApnInfo;

import java.util.Locale;

/**
 * 一个应用的下载。状态：1 下载中，2 等待，3 暂停，5 已完成
 */
public class AnzhiDownloadInfo implements Cloneable {
    private final long mAid;
    private final String mAppName;
    private final String mPackageName;
    private final String mIntegrateUrl;
    private final String mApkPath;
    private final long mAppSize;
    private boolean mDeltaMode;
    private long mDeltaSize;
    /**
     * Volatile, so threads that only read see new progress without taking a lock.
     */
    private volatile long mCurrentBytes;
    private volatile int mDownloadState;
    private int mErrorType;
    private String mErrorInfo;
    private String mHeaderInfo;
    private String mDestIp;
    private long mCreateTime;
    private String mConInfo;
    private long mStartTime;
    /**
     * Byte count when the current session began, so getSpeed counts only the bytes added since
     * then and not bytes resumed from earlier.
     */
    private long mStartBytes;
    private long mEndTime;

    public AnzhiDownloadInfo(long aid, String appName, String packageName, String integrateUrl, String apkPath,
            long appSize) {
        mAid = aid;
        mAppName = appName;
        mPackageName = packageName;
        mIntegrateUrl = integrateUrl;
        mApkPath = apkPath;
        mAppSize = appSize;
    }

    public long getAid() {
        return mAid;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getIntegrateUrl() {
        return mIntegrateUrl;
    }

    public String getApkPath() {
        return mApkPath;
    }

    public long getAppSize() {
        return mAppSize;
    }

    public boolean isDeltaMode() {
        return mDeltaMode;
    }

    public long getDeltaSize() {
        return mDeltaSize;
    }

    public long getCurrentBytes() {
        return mCurrentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        mCurrentBytes = currentBytes;
    }

    /**
     * Synchronized because += on a volatile field is a read followed by a write, so concurrent
     * callers would lose additions without the lock; setCurrentBytes does not take this lock.
     */
    public synchronized void addDownloadBytes(long n) {
        mCurrentBytes += n;
    }

    public int getDownloadState() {
        return mDownloadState;
    }

    public void setDownloadState(int state) {
        mDownloadState = state;
    }

    public int getErrorType() {
        return mErrorType;
    }

    public void setErrorType(int errorType) {
        mErrorType = errorType;
    }

    /**
     * apn is joined by string concatenation, so a null apn shows as "null".
     */
    public void setErrorInfo(String info, ApnInfo apn) {
        mErrorInfo = info + " apn=" + apn;
    }

    public void setErrorInfo(int code, String info, String range, ApnInfo apn) {
        mErrorInfo = code + ":" + info + " range=" + range + " apn=" + apn;
    }

    public boolean hasErrorInfo() {
        return mErrorInfo != null;
    }

    public void setHeaderInfo(int httpCode, String headers) {
        mHeaderInfo = httpCode + "\n" + headers;
    }

    public void setDestIp(String ip) {
        mDestIp = ip;
    }

    public void setCreateTime(long millis) {
        mCreateTime = millis;
    }

    public void setConInfo(String netTypeName, String speed, ApnInfo apn) {
        mConInfo = netTypeName + "," + speed + "," + apn;
    }

    /**
     * Zeroing both times makes isTrackingSpeed false and makes getSpeed return "0KB/s";
     * mStartBytes keeps its value.
     */
    public void resetTrackingSpeed() {
        mStartTime = 0;
        mEndTime = 0;
    }

    public boolean isTrackingSpeed() {
        return mStartTime > 0;
    }

    public void startDownload() {
        mStartTime = System.currentTimeMillis();
    }

    public void startCurrentDownload() {
        mStartBytes = mCurrentBytes;
    }

    public void endDownload() {
        mEndTime = System.currentTimeMillis();
    }

    /**
     * 本次下载的平均速度，如"512.0KB/s"
     */
    public String getSpeed() {
        // Clamped to at least 1 ms, so the division below never divides by zero when start and end
        // fall in the same millisecond. Example: 1048576 new bytes over 2000 ms gives
        // 1048576*1000/1024/2000 = 512.0KB/s.
        long millis = Math.max(1, mEndTime - mStartTime);
        // A session that never started, or an end time older than the start time, counts as no
        // speed.
        if (mStartTime == 0 || mEndTime < mStartTime) {
            return "0KB/s";
        }
        return String.format(Locale.US, "%.1fKB/s", (mCurrentBytes - mStartBytes) * 1000.0 / 1024 / millis);
    }

    @Override
    public AnzhiDownloadInfo clone() {
        try {
            // Object.clone copies every field, final ones included, so the copy shares the same
            // String objects; setter calls on either object afterwards don't change the other.
            return (AnzhiDownloadInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // mCreateTime is printed as the connect value with an "ms" suffix.
        return "DownloadInfo[aid=" + mAid + ",state=" + mDownloadState + ",bytes=" + mCurrentBytes + "/" + mAppSize
                + ",error=" + mErrorType + " " + mErrorInfo + ",header=" + mHeaderInfo + ",ip=" + mDestIp
                + ",connect=" + mCreateTime + "ms,con=" + mConInfo + "]";
    }
}
