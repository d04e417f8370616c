/*
 * Singleton SQLiteOpenHelper over one database file in external storage. It holds four tables: cdn
 * rows for the config, where the newest _id wins; api rows keyed by pid and platform; invalid_pid
 * records for each package and user; and a kv table for single values such as the current request
 * uid and sn. Read methods build model objects, lists or maps from cursors that try-with-resources
 * closes. Write methods pass straight to SQLiteDatabase and return its row id or the count of
 * affected rows. The schema is version 1 and onUpgrade is empty.
 */
package com.priravan.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.priravan.common.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * push SDK的数据库，设备上所有游戏共用，所以放在外部存储的usercenter目录下
 */
public class PushDB extends SQLiteOpenHelper {
    private static final String KEY_REQ_UID = "current_req_push_uid";
    private static final String KEY_SN = "sn";
    private static final String WHERE_PUSH = "pid=? AND platform=?";
    /**
     * Created once, under the class lock, in getInstance; later calls return it and ignore their
     * Context.
     */
    private static PushDB sInstance;

    private PushDB(Context context, String path) {
        // The application context is passed, so the helper does not hold on to the caller's
        // Activity.
        super(context.getApplicationContext(), path, null, 1);
    }

    public static synchronized PushDB getInstance(Context context) {
        if (sInstance == null) {
            // The mkdirs result is ignored; a directory that could not be made shows up only when
            // the database is first opened, since SQLiteOpenHelper opens lazily.
            File dir = new File(Environment.getExternalStorageDirectory(), "usercenter");
            dir.mkdirs();
            sInstance = new PushDB(context, new File(dir, "push.db").getAbsolutePath());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cdn (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, expire INTEGER, url TEXT,"
                + " rand_min INTEGER, rand_max INTEGER, data TEXT, last_modify TEXT, none_match TEXT, ext TEXT,"
                + " last_timestamp INTEGER)");
        // (pid, platform) is the primary key, so insertAPI's CONFLICT_REPLACE overwrites a row
        // with the same pair instead of adding one; last_modify_time starts at 0.
        db.execSQL("CREATE TABLE api (pid INTEGER, platform INTEGER, data TEXT, update_time INTEGER,"
                + " push_start INTEGER, push_end INTEGER, show_start INTEGER, show_end INTEGER, is_repeat INTEGER,"
                + " del_state INTEGER, uid TEXT, last_modify_time INTEGER DEFAULT 0, PRIMARY KEY (pid, platform))");
        // No key, so saveInvalidPid can store the same pid more than once.
        db.execSQL("CREATE TABLE invalid_pid (pkg TEXT, uid TEXT, pid INTEGER, time INTEGER)");
        // key is the primary key, so setValue's replace keeps one row for each key.
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Argument order matches WHERE_PUSH: pid first, then platform.
     */
    private static String[] pushArgs(int pid, int platform) {
        return new String[] { String.valueOf(pid), String.valueOf(platform) };
    }

    private String getValue(String key) {
        try (Cursor c = getReadableDatabase().query("kv", new String[] { "value" }, "key=?", new String[] { key },
                null, null, null)) {
            // Null when the key has never been set.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private boolean setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE turns an existing key into an overwrite; insertWithOnConflict returns
        // -1 on failure, which becomes false.
        return getWritableDatabase().insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public CDNItem queryCDN() {
        // Returns only the row with the highest _id, or null when the table is empty.
        try (Cursor c = getReadableDatabase().query("cdn", null, null, null, null, null, "_id DESC", "1")) {
            return c.moveToFirst() ? new CDNItem(c) : null;
        }
    }

    public void deleteCDN() {
        getWritableDatabase().delete("cdn", null, null);
    }

    public long insertCDN(String version, int expire, String url, int randMin, int randMax, String data,
            String lastModify, String noneMatch, String ext) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("expire", expire);
        values.put("url", url);
        values.put("rand_min", randMin);
        values.put("rand_max", randMax);
        values.put("data", data);
        values.put("last_modify", lastModify);
        values.put("none_match", noneMatch);
        values.put("ext", ext);
        // Stamped with the current time in milliseconds rather than with a value from the caller.
        values.put("last_timestamp", System.currentTimeMillis());
        return getWritableDatabase().insert("cdn", null, values);
    }

    /**
     * 记录请求config.json的时间；还没有数据时新建一行
     *
     * @return 行id，失败时为-1
     */
    public synchronized int updateCDN(long timestamp) {
        try {
            ContentValues values = new ContentValues();
            values.put("last_timestamp", timestamp);
            // Finds the newest row, the same one queryCDN returns, and updates only that row.
            try (Cursor c = getReadableDatabase().query("cdn", new String[] { "_id" }, null, null, null, null,
                    "_id DESC", "1")) {
                if (c.moveToFirst()) {
                    getWritableDatabase().update("cdn", values, "_id=?", new String[] { c.getString(0) });
                    // Returns the existing _id, narrowed to int.
                    return c.getInt(0);
                }
            }
            // With an empty table, a row holding only last_timestamp is inserted, so a later
            // queryCDN returns an item whose other columns were never set.
            return (int) getWritableDatabase().insert("cdn", null, values);
        } catch (Exception e) {
            LogUtils.e(e);
            return -1;
        }
    }

    public String getCurrentReqPushUID() {
        return getValue(KEY_REQ_UID);
    }

    public void setCurrentReqPushUID(String uid) {
        setValue(KEY_REQ_UID, uid);
    }

    private List<APIItem> queryAPIs(String selection, String... args) {
        List<APIItem> items = new ArrayList<APIItem>();
        // Sorted by pid in ascending order; an empty list when nothing matches, never null.
        try (Cursor c = getReadableDatabase().query("api", null, selection, args, null, null, "pid")) {
            while (c.moveToNext()) {
                items.add(new APIItem(c));
            }
        }
        return items;
    }

    public APIItem queryAPI(int pid, int platform) {
        List<APIItem> items = queryAPIs(WHERE_PUSH, pushArgs(pid, platform));
        // The primary key allows at most one match, so the first item is that row, or there is
        // none.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * 当前应显示的push：在推送起止（秒）之内，并在一天中的显示起止（秒）之内
     */
    public List<APIItem> queryAPI(long nowMillis, int platform) {
        // Midnight of nowMillis's day in the device's default time zone, used to turn now into
        // seconds since the start of the day.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(nowMillis);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        String now = String.valueOf(nowMillis / 1000);
        // Example: 08:30:00 local time gives 8*3600+30*60 = 30600, compared with show_start and
        // show_end, while now goes in as whole seconds since the epoch for push_start and
        // push_end; every bound is inclusive.
        String secondOfDay = String.valueOf((nowMillis - midnight.getTimeInMillis()) / 1000);
        return queryAPIs("platform=? AND push_start<=? AND push_end>=? AND show_start<=? AND show_end>=?",
                String.valueOf(platform), now, now, secondOfDay, secondOfDay);
    }

    public List<APIItem> queryAllAPI(int platform) {
        return queryAPIs("platform=?", String.valueOf(platform));
    }

    public long insertAPI(int pid, String data, long updateTime, long pushStart, long pushEnd, int showStart,
            int showEnd, int isRepeat, int delState, int platform, String uid) {
        // apiValues supplies the content columns shared with updateAPI; the key pair, del_state
        // and uid are set only here, so updateAPI leaves del_state and uid untouched.
        ContentValues values = apiValues(data, isRepeat, updateTime, pushStart, pushEnd, showStart, showEnd);
        values.put("pid", pid);
        values.put("platform", platform);
        values.put("del_state", delState);
        values.put("uid", uid);
        return getWritableDatabase().insertWithOnConflict("api", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int updateAPI(int pid, String data, int isRepeat, long updateTime, long pushStart, long pushEnd,
            int showStart, int showEnd, int platform) {
        // Returns the number of rows changed, 0 when no row has that (pid, platform).
        return getWritableDatabase().update("api",
                apiValues(data, isRepeat, updateTime, pushStart, pushEnd, showStart, showEnd), WHERE_PUSH,
                pushArgs(pid, platform));
    }

    private static ContentValues apiValues(String data, int isRepeat, long updateTime, long pushStart, long pushEnd,
            int showStart, int showEnd) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("is_repeat", isRepeat);
        values.put("update_time", updateTime);
        values.put("push_start", pushStart);
        values.put("push_end", pushEnd);
        values.put("show_start", showStart);
        values.put("show_end", showEnd);
        return values;
    }

    public int updatePushState(int pid, int delState, int platform) {
        ContentValues values = new ContentValues();
        values.put("del_state", delState);
        return getWritableDatabase().update("api", values, WHERE_PUSH, pushArgs(pid, platform));
    }

    /**
     * 记录push最近一次显示的时间
     */
    public int updatePush(int pid, long lastModifyTime) {
        ContentValues values = new ContentValues();
        values.put("last_modify_time", lastModifyTime);
        // Matches on pid alone, so the row for that pid is updated on every platform.
        return getWritableDatabase().update("api", values, "pid=?", new String[] { String.valueOf(pid) });
    }

    /**
     * 服务器上已无数据的pid及其记录时间
     */
    public Map<Integer, Long> getInvalidPids(String pkg, String uid) {
        Map<Integer, Long> pids = new HashMap<Integer, Long>();
        try (Cursor c = getReadableDatabase().query("invalid_pid", new String[] { "pid", "time" }, "pkg=? AND uid=?",
                new String[] { pkg, String.valueOf(uid) }, null, null, null)) {
            while (c.moveToNext()) {
                // When a pid is stored more than once, a later row overwrites the earlier time in
                // the map.
                pids.put(c.getInt(0), c.getLong(1));
            }
        }
        return pids;
    }

    public long saveInvalidPid(String pkg, String uid, int pid) {
        ContentValues values = new ContentValues();
        values.put("pkg", pkg);
        values.put("uid", String.valueOf(uid));
        values.put("pid", pid);
        // Recorded in milliseconds.
        values.put("time", System.currentTimeMillis());
        return getWritableDatabase().insert("invalid_pid", null, values);
    }

    /**
     * 删除不在pids（逗号分隔）中的push
     */
    public int delInvalidPush(String pids) {
        List<String> args = new ArrayList<String>();
        StringBuilder in = new StringBuilder();
        // Blank entries are skipped, and each kept id is trimmed and bound as a ? argument.
        // Example: "3, ,5" gives "pid NOT IN (?,?)" with arguments 3 and 5.
        for (String pid : pids.split(",")) {
            if (!pid.trim().isEmpty()) {
                in.append(in.length() == 0 ? "?" : ",?");
                args.add(pid.trim());
            }
        }
        // With no ids left, the where clause is null, which deletes every api row on every
        // platform; returns the count of deleted rows.
        return getWritableDatabase().delete("api", in.length() == 0 ? null : "pid NOT IN (" + in + ")",
                args.toArray(new String[0]));
    }

    public String getSN() {
        return getValue(KEY_SN);
    }

    public boolean saveSN(String sn) {
        return setValue(KEY_SN, sn);
    }
}
