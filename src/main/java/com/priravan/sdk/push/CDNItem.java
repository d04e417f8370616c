/*
 * Read-only copy of one cdn table row, filled when it is built from a Cursor placed on that row;
 * PushDB.queryCDN builds it from the newest row. The table's url and ext columns are not read
 * here.
 */
package com.priravan.sdk.push;

import android.database.Cursor;

/**
 * PushDB中保存的config.json
 */
public class CDNItem {
    private final String mVersion;
    private final int mExpire;
    /**
     * Read from column rand_min; mMax comes from rand_max.
     */
    private final int mMin;
    private final int mMax;
    private final String mData;
    private final String mLastModify;
    private final String mNoneMatch;
    /**
     * Milliseconds: insertCDN stores System.currentTimeMillis() here, and updateCDN overwrites it
     * with the caller's timestamp.
     */
    private final long mLastTimestamp;

    CDNItem(Cursor c) {
        mVersion = c.getString(c.getColumnIndexOrThrow("version"));
        mExpire = c.getInt(c.getColumnIndexOrThrow("expire"));
        mMin = c.getInt(c.getColumnIndexOrThrow("rand_min"));
        mMax = c.getInt(c.getColumnIndexOrThrow("rand_max"));
        mData = c.getString(c.getColumnIndexOrThrow("data"));
        mLastModify = c.getString(c.getColumnIndexOrThrow("last_modify"));
        mNoneMatch = c.getString(c.getColumnIndexOrThrow("none_match"));
        mLastTimestamp = c.getLong(c.getColumnIndexOrThrow("last_timestamp"));
    }

    public String getVersion() {
        return mVersion;
    }

    public int getExpire() {
        return mExpire;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public String getData() {
        return mData;
    }

    public String getLastModify() {
        return mLastModify;
    }

    public String getNoneMatch() {
        return mNoneMatch;
    }

    public long getLastTimestamp() {
        return mLastTimestamp;
    }
}
