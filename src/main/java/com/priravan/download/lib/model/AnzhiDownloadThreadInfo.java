/*
 * Tracks one segment of a split download, where rangeFrom moves forward as bytes are written, so
 * the next request can resume from it. The synchronized methods keep the range consistent between
 * the thread downloading the segment and a helper that takes over its tail:
 * updateRangeInfoForHelped shrinks rangeTo and sets the volatile mRangeToChanged flag for the
 * downloading thread to notice. The plain setters take no lock.
 */
package com.priravan.download.lib.model;

/**
 * 一个下载分段：字节范围[rangeFrom, rangeTo]，rangeFrom随已下载字节前移
 */
public class AnzhiDownloadThreadInfo {
    private long mAid;
    private int mThreadId;
    private long mCurrentBytes;
    private long mRangeFrom;
    private long mRangeTo;
    private long mThreadSize;
    private int mState;
    /**
     * Volatile, so the segment's own thread sees a shrink made by another thread without taking a
     * lock.
     */
    private volatile boolean mRangeToChanged;

    public long getAid() {
        return mAid;
    }

    public void setAid(long aid) {
        mAid = aid;
    }

    public int getThreadId() {
        return mThreadId;
    }

    public void setThreadId(int threadId) {
        mThreadId = threadId;
    }

    public long getCurrentBytes() {
        return mCurrentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        mCurrentBytes = currentBytes;
    }

    public long getRangeFrom() {
        return mRangeFrom;
    }

    public void setRangeFrom(long rangeFrom) {
        mRangeFrom = rangeFrom;
    }

    public long getRangeTo() {
        return mRangeTo;
    }

    public void setRangeTo(long rangeTo) {
        mRangeTo = rangeTo;
    }

    public long getThreadSize() {
        return mThreadSize;
    }

    public void setThreadSize(long threadSize) {
        mThreadSize = threadSize;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isRangeToChanged() {
        return mRangeToChanged;
    }

    public void setRangeToChanged(boolean changed) {
        mRangeToChanged = changed;
    }

    /**
     * 写入n个字节后，下次请求从新的rangeFrom开始
     */
    public synchronized void addDownloadedBytes(long n) {
        mCurrentBytes += n;
        mRangeFrom += n;
    }

    /**
     * The range is inclusive, so the segment is done once rangeFrom passes rangeTo. Example: range
     * 0-99 is done after 100 bytes, when rangeFrom reaches 100.
     */
    public synchronized boolean isDownloadCompleted() {
        return mRangeFrom > mRangeTo;
    }

    /**
     * 后半段交给帮助线程：本段缩短到newRangeTo。已下载超过newRangeTo时返回false
     */
    public synchronized boolean updateRangeInfoForHelped(long newRangeTo, long helperSize) {
        // Refuses when this segment has already written past the proposed end, so bytes already
        // downloaded are never handed to the helper. Example: rangeFrom 600 with newRangeTo 499
        // returns false and leaves the range as it was.
        if (mRangeFrom > newRangeTo) {
            return false;
        }
        mRangeTo = newRangeTo;
        // threadSize drops by the helper's share, so it keeps matching the shortened range.
        mThreadSize -= helperSize;
        mRangeToChanged = true;
        return true;
    }

    @Override
    public String toString() {
        return "ThreadInfo[aid=" + mAid + ",id=" + mThreadId + ",cur=" + mCurrentBytes + ",range=" + mRangeFrom + "-"
                + mRangeTo + ",size=" + mThreadSize + ",state=" + mState + "]";
    }
}
