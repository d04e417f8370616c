/*
 * Snapshot of one api table row that cannot change, read column by column when it is built from a
 * Cursor placed on that row; PushDB builds one per row and callers only read it.
 * getColumnIndexOrThrow makes construction throw IllegalArgumentException if the query left out
 * any of the eleven columns read here.
 */
package com.priravan.sdk.push;

import android.database.Cursor;

/**
 * PushDB中保存的一条push。推送起止为秒，显示起止为一天中的秒
 */
public class APIItem {
    private final int mPid;
    private final String mData;
    private final long mUpdatetime;
    private final long mPushStartTime;
    private final long mPushEndTime;
    private final long mShowStartTime;
    private final long mShowEndTime;
    private final boolean mRepeat;
    private final int mDelState;
    private final String mUid;
    /**
     * Time the push was last shown, written by PushDB.updatePush; the table default makes it 0
     * until then.
     */
    private final long mLastModifyTime;

    /**
     * Reads only the cursor's current row; the caller moves the cursor and closes it.
     */
    APIItem(Cursor c) {
        mPid = c.getInt(c.getColumnIndexOrThrow("pid"));
        mData = c.getString(c.getColumnIndexOrThrow("data"));
        mUpdatetime = c.getLong(c.getColumnIndexOrThrow("update_time"));
        mPushStartTime = c.getLong(c.getColumnIndexOrThrow("push_start"));
        mPushEndTime = c.getLong(c.getColumnIndexOrThrow("push_end"));
        mShowStartTime = c.getLong(c.getColumnIndexOrThrow("show_start"));
        mShowEndTime = c.getLong(c.getColumnIndexOrThrow("show_end"));
        // Only a stored 1 counts as repeating; any other value gives false.
        mRepeat = c.getInt(c.getColumnIndexOrThrow("is_repeat")) == 1;
        mDelState = c.getInt(c.getColumnIndexOrThrow("del_state"));
        mUid = c.getString(c.getColumnIndexOrThrow("uid"));
        mLastModifyTime = c.getLong(c.getColumnIndexOrThrow("last_modify_time"));
    }

    public int getPid() {
        return mPid;
    }

    public String getData() {
        return mData;
    }

    public long getUpdatetime() {
        return mUpdatetime;
    }

    public long getPushStartTime() {
        return mPushStartTime;
    }

    public long getPushEndTime() {
        return mPushEndTime;
    }

    public long getShowStartTime() {
        return mShowStartTime;
    }

    public long getShowEndTime() {
        return mShowEndTime;
    }

    public boolean isRepeat() {
        return mRepeat;
    }

    public int getDelState() {
        return mDelState;
    }

    public String getUid() {
        return mUid;
    }

    public long getLastModifyTime() {
        return mLastModifyTime;
    }

    @Override
    public String toString() {
        return "APIItem[pid=" + mPid + ",del=" + mDelState + ",repeat=" + mRepeat + ",data=" + mData + "]";
    }
}
