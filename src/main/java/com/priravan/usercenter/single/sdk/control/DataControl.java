/*
 * Persists user-center state in one private SharedPreferences file through a process-wide
 * singleton: push bookkeeping, device serials, URLs and the logged-in user as JSON. Each setter
 * commits synchronously, so a later getter on any thread sees the new value. getUserInfo parses
 * the text that setUserInfo wrote through UserInfo.toString.
 */
package com.priravan.usercenter.single.sdk.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.priravan.common.util.LogUtils;
import com.priravan.usercenter.single.sdk.item.UserInfo;

import org.json.JSONObject;

/**
 * 本应用的SharedPreferences数据
 */
public class DataControl {
    /**
     * Created on the first getInstance call and reused after that; the Context passed to later
     * calls is ignored.
     */
    private static DataControl sInstance;
    private final SharedPreferences mPrefs;

    private DataControl(Context context) {
        // Taking the application context keeps the singleton from holding an Activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences("usercenter_data", Context.MODE_PRIVATE);
    }

    public static synchronized DataControl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataControl(context);
        }
        return sInstance;
    }

    private void putString(String key, String value) {
        // commit blocks until the write has reached storage, unlike apply.
        mPrefs.edit().putString(key, value).commit();
    }

    private void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public long getPushUniqueFlag() {
        return mPrefs.getLong("push_unique_flag", 0);
    }

    public void setPushUniqueFlag(long flag) {
        putLong("push_unique_flag", flag);
    }

    public String getPrePushUserPid() {
        return mPrefs.getString("pre_push_user_pid", null);
    }

    public void setPrePushUserPid(String pid) {
        putString("pre_push_user_pid", pid);
    }

    public void setAppUpdatePushSwitch(int switchLevel) {
        mPrefs.edit().putInt("app_update_push_switch", switchLevel).commit();
    }

    /**
     * 保存正在进行的push请求参数，未完成时由getCurrentFailedAPIPush读回继续
     */
    public void setCurrentAPIPush(String params) {
        putString("current_api_push", params);
    }

    public String getCurrentFailedAPIPush() {
        // Unlike the other string getters, this one defaults to "", so an absent value reads as ""
        // rather than null.
        return mPrefs.getString("current_api_push", "");
    }

    public void setCurrentAPIPushDelay(long start, long delay) {
        // Both values go into one edit and one commit, so a reader never sees a new start time
        // paired with an old delay.
        mPrefs.edit().putLong("current_api_push_start", start).putLong("current_api_push_delay", delay).commit();
    }

    /**
     * @return {开始时间, 延迟毫秒}
     */
    public long[] getCurrentAPIPushDelay() {
        // Before any set, both values fall back to 0; after setCurrentAPIPushDelay(1000, 500) this
        // returns {1000, 500}.
        return new long[] { mPrefs.getLong("current_api_push_start", 0), mPrefs.getLong("current_api_push_delay", 0) };
    }

    public String getDeviceSN() {
        return mPrefs.getString("device_sn", null);
    }

    public void setDeviceSN(String sn) {
        putString("device_sn", sn);
    }

    public String getTempDeviceSN() {
        return mPrefs.getString("temp_device_sn", null);
    }

    public void setTempDeviceSN(String sn) {
        putString("temp_device_sn", sn);
    }

    public String getUA() {
        return mPrefs.getString("ua", null);
    }

    public void setBBsLoadUrl(String url) {
        putString("bbs_load_url", url);
    }

    public UserInfo getUserInfo() {
        String json = mPrefs.getString("user_info", null);
        if (json == null) {
            return null;
        }
        try {
            return new UserInfo(new JSONObject(json));
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }
    }

    public void setUserInfo(UserInfo info) {
        // Storing null removes the key, so getUserInfo then returns null.
        putString("user_info", info == null ? null : info.toString());
    }
}
