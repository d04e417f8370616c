/*
 * An SQLite helper for anzhi_download.db with one table, download_thread, holding one row per part
 * of a download, keyed by aid and thread_id. Every public method is synchronized on the single
 * instance, so database access from download threads is serialized. add inserts a full row.
 * updateProgress rewrites the byte count, range and part size, and optionally the state.
 * updateState rewrites only the state. removeByAid deletes every part of one download. find turns
 * matching rows back into AnzhiDownloadThreadInfo objects.
 */
package com.priravan.download.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priravan.download.lib.model.AnzhiDownloadThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存每个下载的各个分段，下载可从中断处继续
 */
public class AnzhiTableDownloadThread extends SQLiteOpenHelper {
    private static final String TABLE = "download_thread";
    /**
     * Selects one part. partArgs supplies the two values in this order: aid, then thread_id.
     */
    private static final String WHERE_PART = "aid=? AND thread_id=?";
    private static AnzhiTableDownloadThread sInstance;

    private AnzhiTableDownloadThread(Context context) {
        // The database is at version 1. onUpgrade does nothing, so raising the version would keep
        // the existing table unchanged.
        super(context.getApplicationContext(), "anzhi_download.db", null, 1);
    }

    public static synchronized AnzhiTableDownloadThread getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnzhiTableDownloadThread(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no unique constraint on aid and thread_id. Adding the same part twice inserts
        // two rows, and both are then changed by the update methods. _id is never read back.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, aid INTEGER, thread_id INTEGER,"
                + " current_bytes INTEGER, range_from INTEGER, range_to INTEGER, thread_size INTEGER, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The arguments go straight to SQLiteDatabase.query with no HAVING clause. A null selection
     * returns every row.
     */
    public synchronized List<AnzhiDownloadThreadInfo> find(String selection, String[] selectionArgs, String groupBy,
            String orderBy) {
        List<AnzhiDownloadThreadInfo> list = new ArrayList<AnzhiDownloadThreadInfo>();
        // The cursor is closed by try-with-resources even if mapping a row throws.
        try (Cursor c = getReadableDatabase().query(TABLE, null, selection, selectionArgs, groupBy, null, orderBy)) {
            while (c.moveToNext()) {
                AnzhiDownloadThreadInfo info = new AnzhiDownloadThreadInfo();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the result.
                info.setAid(c.getLong(c.getColumnIndexOrThrow("aid")));
                info.setThreadId(c.getInt(c.getColumnIndexOrThrow("thread_id")));
                info.setCurrentBytes(c.getLong(c.getColumnIndexOrThrow("current_bytes")));
                info.setRangeFrom(c.getLong(c.getColumnIndexOrThrow("range_from")));
                info.setRangeTo(c.getLong(c.getColumnIndexOrThrow("range_to")));
                info.setThreadSize(c.getLong(c.getColumnIndexOrThrow("thread_size")));
                info.setState(c.getInt(c.getColumnIndexOrThrow("state")));
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Shared by add and updateProgress, so both write the same four progress columns.
     */
    private static ContentValues progressValues(AnzhiDownloadThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("current_bytes", info.getCurrentBytes());
        values.put("range_from", info.getRangeFrom());
        values.put("range_to", info.getRangeTo());
        values.put("thread_size", info.getThreadSize());
        return values;
    }

    private static String[] partArgs(AnzhiDownloadThreadInfo info) {
        // Selection arguments are strings, but the INTEGER affinity of aid and thread_id makes
        // SQLite compare "5" with 5 as numbers.
        return new String[] { String.valueOf(info.getAid()), String.valueOf(info.getThreadId()) };
    }

    /**
     * @return 新行的id，失败时为-1
     */
    public synchronized long add(AnzhiDownloadThreadInfo info) {
        ContentValues values = progressValues(info);
        values.put("aid", info.getAid());
        values.put("thread_id", info.getThreadId());
        values.put("state", info.getState());
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized int removeByAid(long aid) {
        // Returns how many part rows were deleted, which is 0 if none existed.
        return getWritableDatabase().delete(TABLE, "aid=?", new String[] { String.valueOf(aid) });
    }

    public synchronized int updateState(AnzhiDownloadThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("state", info.getState());
        // Updates the matching rows and returns their count. It is 0 if the part was never added,
        // because update never inserts.
        return getWritableDatabase().update(TABLE, values, WHERE_PART, partArgs(info));
    }

    /**
     * 保存分段的进度，withState时同时保存状态
     *
     * @return 更新的行数
     */
    public synchronized int updateProgress(AnzhiDownloadThreadInfo info, boolean withState) {
        ContentValues values = progressValues(info);
        // With withState false, the stored state stays as it was.
        if (withState) {
            values.put("state", info.getState());
        }
        return getWritableDatabase().update(TABLE, values, WHERE_PART, partArgs(info));
    }
}
