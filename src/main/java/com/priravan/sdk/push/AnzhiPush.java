/*
 * Polls a remote push configuration, fetches details for new push entries, stores them through
 * PushDB and passes the ones allowed for this package to an OnShowPushListener. start() queues one
 * pass on a single worker: it confirms this instance still owns the flag stored in DataControl,
 * reloads sid and upid, shows due entries through checkPush, may resume a delayed request saved
 * earlier, and when the cached CDN record is stale calls reqCDN, which compares the pid list with
 * stored rows and calls reqAPI for new or changed pids. mUniqueFlag, sid, upid and isResumeReqAPI
 * are instance state rewritten by several of these methods, and each long wait rechecks the flag
 * so an instance stops once initUniqueFlag on another one replaces the stored value. Most requests
 * carry a device serial from getSN, which is resolved from several stores under a static lock.
 */
package com.priravan.sdk.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.priravan.common.util.LogUtils;
import com.priravan.common.util.StringUtils;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.control.DataControl;
import com.priravan.usercenter.single.sdk.item.UserInfo;
import com.priravan.usercenter.single.sdk.util.AzSDKParameter;
import com.priravan.usercenter.single.sdk.util.Des3Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnzhiPush{
    public static final int PUSH_PLATFORM_ZHIYOO = 11;
    /**
     * Compared with each CDN entry's "platform" field in reqCDN and used for the lookups in
     * onClickPush, while the other methods query PushDB with the instance's platform field
     * instead.
     */
    public static final int PUSH_PLATFORM_USERCENTER = 13;
    /**
     * Sent as the vr parameter on every request built here.
     */
    public static final int PUSH_VR = 3;
    /**
     * Seconds; the lower bound start applies to the CDN refresh interval, so a stored expire of 0
     * or 30 is raised to 60.
     */
    public static final int MIN_EXPIRE = 60;
    /**
     * When null, checkPush still updates push state in PushDB but nothing is shown and no show
     * time is stamped.
     */
    private OnShowPushListener mListener;
    /**
     * sid and upid start from the constructor but are replaced from the current UserInfo in start,
     * both reqAPI methods and resumeLastRequest, becoming "" when no user is logged in.
     */
    private String sid;
    private String upid;

    private String imei;
    private String imsi;
    private String mac;
    private int sdkInt;
    private String model;
    private int abi;
    private String rom;
    private String resolution;
    private String simSn;
    private String pkgName;
    /**
     * Static, so getSN calls from every instance run one at a time and at most one serial request
     * is in flight.
     */
    private static Object sLock = new Object();
    private int platform;
    /**
     * Zero until initUniqueFlag runs; compared with DataControl's stored flag before each pass and
     * during each one-second wait.
     */
    private long mUniqueFlag;

    public void setShowPushListener(OnShowPushListener l) {
        mListener = l;
    }

    /**
     * One thread with a queue of capacity 1 and DiscardPolicy: one pass runs, one may wait, and
     * any further task is dropped without error.
     */
    private ThreadPoolExecutor mThreadPool;

    public AnzhiPush(String sid, String upid,
                     String imei, String imsi, String mac,
                     int sdkInt, String model, int abi,
                     String rom, String resolution,
                     String simSn, String pkgName, int platform) {
        this.sid = sid;
        this.upid = upid;
        this.imei = imei;
        this.imsi = imsi;
        this.mac = mac;
        this.sdkInt = sdkInt;
        // model and rom are URL-encoded once here because they are concatenated raw into every
        // query string; the other values are sent as given, and a null model or rom makes
        // URLEncoder throw NullPointerException.
        this.model = URLEncoder.encode(model);
        this.abi = abi;
        this.rom = URLEncoder.encode(rom);
        this.resolution = resolution;
        this.simSn = simSn;
        this.pkgName = pkgName;
        this.platform = platform;
        mThreadPool = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Writes the same millisecond value to the field and to DataControl; when another instance
     * later calls this, the stored value no longer matches and this instance's passes and sleep
     * loops return at their next check.
     */
    public void initUniqueFlag(Context context) {
        mUniqueFlag = System.currentTimeMillis();
        LogUtils.d("Anzhi_push init flag " + mUniqueFlag);
        DataControl.getInstance(context.getApplicationContext())
                .setPushUniqueFlag(mUniqueFlag);
    }

    /**
     * True until an API response arrives or resumeLastRequest finds no saved delay; while true,
     * each pass runs resumeLastRequest before the CDN check and stops if it returns false.
     */
    private boolean isResumeReqAPI = true;
    /**
     * Time of the last accepted start call, used only for the one-second debounce.
     */
    long start = 0;

    public synchronized void start(final MainActivityProxy frame, final Context vActivity) {
        LogUtils.v("Anzhi_push PUSH定时器运行中...");
        // Calls within 1000 ms of the last accepted one are ignored; calls at 0, 500 and 1200 ms
        // give two passes, the one at 1200 queued if the first is still running.
        if (System.currentTimeMillis() - start < 1000L) {
            return;
        }
        start = System.currentTimeMillis();
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The worker reads the stored flag first so a pass queued by a superseded
                    // instance does nothing.
                    long flag = DataControl
                            .getInstance(vActivity.getApplicationContext())
                            .getPushUniqueFlag();
                    LogUtils.d("Anzhi_push flag " + mUniqueFlag
                            + ", local flag " + flag);
                    if (flag != mUniqueFlag) {
                        LogUtils.w("Anzhi_push self is not exit return!!");
                        return;
                    }
                    UserInfo userInfo = DataControl.getInstance(vActivity).getUserInfo();
                    sid = userInfo != null ? userInfo.getSid() : "";
                    upid = userInfo != null ? userInfo.getPid() : "";
                    // Runs before the sid check, so stored pushes are still checked and shown when
                    // no user is logged in.
                    checkPush(vActivity, System.currentTimeMillis(), platform);
                    if (TextUtils.isEmpty(sid)) {
                        LogUtils.w("Anzhi_push 当前无sid!，" + " 2分钟后重试");
                        return;
                    }
                    if (isResumeReqAPI) {
                        if (!resumeLastRequest(vActivity)) {
                            LogUtils.w("Anzhi_push 继续上一次未完成的PUSH,请求失败!!");
                            return;
                        }
                    }
                    int expire = MIN_EXPIRE;
                    long ts = 0;
                    String modify = null;
                    String nonematch = null;
                    String ver = "";
                    // The CDN row is read before the account check below may delete it, so ver,
                    // expire, timestamp and validators still come from that row in this pass.
                    CDNItem item = PushDB.getInstance(vActivity)
                            .queryCDN();
                    String preUID = DataControl.getInstance(vActivity)
                            .getPrePushUserPid();
                    LogUtils.e("Anzhi_push uid " + upid + ", preUID "
                            + preUID);
                    // A null upid skips the comparison; a different non-null upid is remembered as
                    // the previous user and the cached CDN row is removed.
                    if (upid != null && !upid.equals(preUID)) {
                        DataControl.getInstance(vActivity)
                                .setPrePushUserPid(upid);
                        PushDB.getInstance(vActivity)
                                .deleteCDN();
                        LogUtils.w("Anzhi_push 账号发生变化，删除CDN数据!!");
                    }
                    if (item != null) {
                        ver = item.getVersion();
                        expire = item.getExpire();
                        ts = item.getLastTimestamp();
                        modify = item.getLastModify();
                        nonematch = item.getNoneMatch();
                        LogUtils.d("Anzhi_push 本地CDN ver= "
                                + item.getVersion() + ", data= "
                                + item.getData());
                    }
                    if (expire < MIN_EXPIRE) {
                        expire = MIN_EXPIRE;
                    }
                    String currentUid = PushDB
                            .getInstance(vActivity).getCurrentReqPushUID();
                    long interval = System.currentTimeMillis() - ts;
                    // Refreshes when the record is older than expire seconds, when the clock went
                    // backwards (negative interval), or when the last request was made for another
                    // uid; with expire 300 an interval of 200000 ms waits and 400000 ms refreshes.
                    // expire * 1000 is int arithmetic.
                    if (interval > (expire * 1000) || interval < 0
                            || (upid != null && !upid
                            .equals(currentUid))) {
                        // The row is stamped with the current time before fetching, so a failed
                        // fetch still waits a full interval; a result of -1 skips both recording
                        // the uid and the fetch.
                        int rowId = PushDB.getInstance(vActivity)
                                .updateCDN(System.currentTimeMillis());
                        if (rowId != -1) {
                            PushDB.getInstance(vActivity)
                                    .setCurrentReqPushUID(upid);
                            reqCDN(vActivity, ver, modify, nonematch);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        });
    }

    public void onClickPush(final Context vActivity, final int pid) {
        // Each click starts its own thread; only entries for the usercenter platform that are
        // repeatable and have delete state 0 are reported.
        new Thread() {
            @Override
            public void run() {
                APIItem item = PushDB.getInstance(vActivity).queryAPI(
                        pid, PUSH_PLATFORM_USERCENTER);
                LogUtils.i("onClickPush pid= " + pid + ", item= " + item);
                if (item != null && item.isRepeat()
                        && item.getDelState() == 0) {
                    String sn = getSN(vActivity);
                    String url = PushHttpEngine.POST_ONCLICK_URL;
                    // Parameters are appended with & or ? depending on whether the base URL
                    // already has a query; sid and upid are the field values last loaded, not
                    // reloaded here.
                    if (url.contains("?")) {
                        url += "&sid=" + sid
                                + "&upid=" + upid
                                + "&pid=" + pid
                                + "&imei=" + imei
                                + "&imsi=" + imsi
                                + "&mac=" + mac
                                + "&sdk_int=" + sdkInt
                                + "&model=" + model
                                + "&pkg=" + pkgName
                                + "&platform=" + platform
                                + "&sn=" + sn + "&vr=" + PUSH_VR + "&anzhi_sdk_vr=" + AzSDKParameter.sPluginVersionCode
                                + "&platform=" + platform;
                    } else {
                        url += "?sid=" + sid
                                + "&upid=" + upid
                                + "&pid=" + pid
                                + "&imei=" + imei
                                + "&imsi=" + imsi
                                + "&mac=" + mac
                                + "&sdk_int=" + sdkInt
                                + "&model=" + model
                                + "&pkg=" + pkgName
                                + "&platform=" + platform
                                + "&sn=" + sn + "&vr=" + PUSH_VR + "&anzhi_sdk_vr=" + AzSDKParameter.sPluginVersionCode
                                + "&platform=" + platform;
                    }
                    PushHttpEngine eng = new PushHttpEngine(vActivity);
                    eng.request(url);
                    // Runs after the request whatever it returned, since the response is not
                    // checked.
                    PushDB.getInstance(vActivity).updatePushState(
                            pid, 1, PUSH_PLATFORM_USERCENTER);
                }
            }
        }.start();
    }

    /**
     * 上报push已收到
     */
    public void postPushReceive(final Context context, final int pid) {
        // Sent on a new thread and not checked; the pkg value comes from the context, not the
        // pkgName field, and no upid is sent.
        new Thread() {
            @Override
            public void run() {
                PushHttpEngine eng = new PushHttpEngine(context);
                String values = "?act=show_push" + "&pid=" + pid + "&pkg=" + context.getPackageName()
                        + "&sn=" + getSN(context) + "&sid=" + sid + "&imei=" + imei
                        + "&imsi=" + imsi + "&mac=" + mac + "&sdk_int=" + sdkInt + "&model=" + model
                        + "&resolution=" + resolution + "&platform=" + platform + "&vr=" + PUSH_VR
                        + "&anzhi_sdk_vr=" + AzSDKParameter.sPluginVersionCode;
                String url = PushHttpEngine.API_URL + values;
                eng.request(url);
            }
        }.start();
    }

    /**
     * 更新APIJSON数据
     */
    private void reqCDN(Context vActivity, String version, String lastModify, String noneMatch) {
        // Fetches the CDN pid list using the stored validators, replaces the cached row when
        // anything changed, requests details for new or updated pids, and then prunes stored
        // pushes not in the list. A null response leaves everything untouched, and any exception
        // abandons the rest of the update.
        PushHttpEngine eng = new PushHttpEngine(vActivity);
        // response[0] is the body; response[1] and response[2] are stored with the new CDN row
        // below.
        String[] response = eng.request(PushHttpEngine.CDN_URL, lastModify, noneMatch);
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response[0]);
                if (json.has("switch_level")) {
                    int switchLevel = json.optInt("switch_level");
                    DataControl.getInstance(vActivity).setAppUpdatePushSwitch(switchLevel);
                }
                String newVersion = json.optString("version");
                LogUtils.e("Anzhi_push: oldVersion " + version);
                // Only logged; processing goes on whether or not the version changed.
                if (newVersion.equals(version)) {
                    LogUtils.d("Anzhi_push push CDN config version no changed");
                }
                String data = json.optString("data");
                // The config object must be present: without it the call below throws and the
                // catch skips the whole update.
                JSONObject configJson = json.optJSONObject("config");
                int expire = configJson.optInt("expire");
                int rand_min = configJson.optInt("rand_min");
                int rand_max = configJson.optInt("rand_max");
                JSONArray dataArr = new JSONArray(data);
                StringBuilder sbPid = new StringBuilder();
                if (dataArr != null) {
                    Map<Integer, Long> pushMaps = new HashMap<Integer, Long>();
                    StringBuilder sbNewPid = new StringBuilder();
                    // Pids the API earlier flagged with is_data false for this package and user
                    // (saved in reqAPI); they stay in sbPid but are never requested again.
                    Map<Integer, Long> hashMap = PushDB.getInstance(vActivity).getInvalidPids(vActivity.getPackageName(), upid);
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject jsonPid = dataArr.optJSONObject(i);
                        int pid = jsonPid.optInt("pid");
                        // Entries for another platform are left out of both lists, so
                        // delInvalidPush below removes any local copies; entries without a
                        // platform field are kept.
                        if (jsonPid.has("platform")) {
                            int pt = jsonPid.optInt("platform");
                            if (pt != PUSH_PLATFORM_USERCENTER) {
                                LogUtils.w("Anzhi_push pid: " + pid + " is not current platform!!");
                                continue;
                            }
                        }
                        sbPid.append(pid);
                        // The comma depends on the index, not on later skips, so a trailing comma
                        // can remain: pids 5 (platform 13) then 7 (platform 11) build "5,",
                        // trimmed below to "5".
                        if (i < dataArr.length() - 1) {
                            sbPid.append(",");
                        }
                        long updateTime = jsonPid.optLong("update_time");
                        if (hashMap != null && hashMap.get(pid) != null) {
                            continue;
                        }
                        APIItem item = PushDB.getInstance(vActivity).queryAPI(pid, this.platform);
                        // An entry is new or changed when no row exists or its update_time
                        // differs; those pids go to sbNewPid and pushMaps for reqAPI.
                        if (item != null && item.getUpdatetime() == updateTime) {
                            continue;
                        } else {
                            if (sbNewPid.length() >= 1) {
                                sbNewPid.append(",");
                            }
                            sbNewPid.append(pid);
                            pushMaps.put(pid, updateTime);
                        }
                    }
                    // The cached CDN row is replaced when any pid is new or changed or the version
                    // differs, saving the new expire, rand_min and rand_max; otherwise the row
                    // stamped in start is kept.
                    if (sbNewPid.length() > 0 || !newVersion.equals(version)) {
                        PushDB.getInstance(vActivity)
                                .deleteCDN();
                        PushDB.getInstance(vActivity)
                                .insertCDN(newVersion, expire, "", rand_min, rand_max, data, response[1], response[2], "");
                    }
                    if (sbNewPid.length() > 0) {
                        // Re-read so reqAPI works from the row just inserted, with the new random
                        // delay range.
                        CDNItem cdnItem = PushDB.getInstance(vActivity).queryCDN();
                        if (cdnItem != null) {
                            reqAPI(vActivity, cdnItem, sbNewPid, pushMaps);
                        }
                    }
                    String pidstr = sbPid.toString();
                    if (pidstr.endsWith(",")) {
                        pidstr = pidstr.substring(0, pidstr.length() - 1);
                    }
                    // Called with the full pid list, which is empty when no entry matched this
                    // platform.
                    PushDB.getInstance(vActivity)
                            .delInvalidPush(pidstr);
                    LogUtils.i("Anzhi_push: del invalid push not in pids: " + pidstr);
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }

    /**
     * 更新API详细内容
     **/
    private void reqAPI(Context vActivity, CDNItem item, StringBuilder sbPid, Map<Integer, Long> pushMaps) throws Exception {
        CDNItem mItem = PushDB.getInstance(vActivity)
                .queryCDN();
        if (mItem != null) {
            int random = 0;
            Random rand = new Random();
            if (mItem.getMax() > 0 && mItem.getMin() >= 0 && mItem.getMax() - mItem.getMin() > 0) {
                try {
                    // nextInt(max - min) + min gives min up to max - 1 seconds; with min 10 and
                    // max 70 the wait is 10 to 69 seconds.
                    random = rand.nextInt(mItem.getMax() - mItem.getMin()) + mItem.getMin();
                    LogUtils.d("Anzhi_push " + random + "秒后请求更新PUSH数据");
                    String pkgs = getInstalledGamePkg(vActivity);
                    String httpParams = "?pid=" + sbPid + "&imei="
                            + imei + "&imsi=" + imsi + "&mac="
                            + mac + "&sdk_int=" + sdkInt
                            + "&model=" + model + "&pkg=" + pkgName
                            + "&resolution=" + resolution + "&platform="
                            + platform + "&vr=" + PUSH_VR + "&anzhi_sdk_vr=" + AzSDKParameter.sPluginVersionCode + "&local_game=" + pkgs;
                    // The parameters without sid and sn, and the start time and delay, are saved
                    // before waiting so resumeLastRequest can finish this request on a later pass
                    // if the wait is cut short.
                    DataControl.getInstance(vActivity).setCurrentAPIPush(httpParams);
                    DataControl.getInstance(vActivity).setCurrentAPIPushDelay(System.currentTimeMillis(), random * 1000);
                    // One iteration per second of delay, checking the flag each time; on a
                    // mismatch it returns and leaves the saved request in place. A delay of 0
                    // skips the loop.
                    for (int i = random * 1000; i > 0; i -= 1000) {
                        LogUtils.v("Anzhi_push " + i + "毫秒后请求更新PUSH数据");
                        Thread.sleep(1000);
                        long flag = DataControl
                                .getInstance(vActivity.getApplicationContext())
                                .getPushUniqueFlag();
                        if (flag != mUniqueFlag) {
                            LogUtils.w("Anzhi_push self is not exit return!!");
                            return;
                        }
                    }
                    // The user is reloaded after the wait, since login state may have changed.
                    UserInfo userInfo = DataControl.getInstance(vActivity).getUserInfo();
                    this.sid = userInfo != null ? userInfo.getSid() : "";
                    this.upid = userInfo != null ? userInfo.getPid() : "";

                    String params = "?sid=" + sid + "&upid="
                            + upid + "&pid=" + sbPid + "&imei="
                            + imei + "&imsi=" + imsi
                            + "&mac=" + mac + "&sdk_int="
                            + sdkInt + "&model=" + model
                            + "&pkg=" + pkgName + "&resolution="
                            + resolution + "&platform=" + platform + "&vr=" + PUSH_VR + "&anzhi_sdk_vr=" + AzSDKParameter.sPluginVersionCode + "&local_game=" + pkgs;
                    // The string built just above has no sn, so the serial is always appended
                    // here.
                    if (!params.contains("&sn=")) {
                        String sn = getSN(vActivity);
                        params += "&sn=" + sn;
                    }
                    PushHttpEngine engine = new PushHttpEngine(vActivity);
                    String[] response = engine
                            .request(PushHttpEngine.API_URL + params);
                    // A response clears the saved request and delay and stops resuming; a null
                    // response sets isResumeReqAPI so the next pass runs resumeLastRequest.
                    if (response != null) {
                        isResumeReqAPI = false;
                        DataControl.getInstance(vActivity).setCurrentAPIPush("");
                        DataControl.getInstance(vActivity).setCurrentAPIPushDelay(0, 0);
                        JSONArray jsonArr = new JSONArray(response[0]);
                        for (int l = 0; l < jsonArr.length(); l++) {
                            JSONObject jsonData = jsonArr.optJSONObject(l);
                            boolean isData = jsonData.optBoolean("is_data",
                                    true);
                            int pid = jsonData.optInt("pid");
                            // Saved so reqCDN skips this pid for this package and user from now
                            // on.
                            if (!isData) {
                                PushDB.getInstance(vActivity).saveInvalidPid(vActivity.getPackageName(), upid, pid);
                                continue;
                            }
                            int isRepeat = jsonData.optInt("is_repeat");
                            long pushStartTime = jsonData.optLong("start_time");
                            long pushEndTime = jsonData.optLong("end_time");
                            // show_time and item must exist: a missing one throws, and the outer
                            // catch drops the rest of the array.
                            JSONObject showtimeJson = jsonData.optJSONObject("show_time");
                            int startTime = showtimeJson.optInt("start");
                            int endTime = showtimeJson.optInt("end");
                            JSONObject itemJson = jsonData.optJSONObject("item");
                            APIItem queryAPI = PushDB.getInstance(vActivity).queryAPI(pid, platform);
                            // An existing row is updated only when the CDN update_time for this
                            // pid is newer than the stored one; otherwise the entry is skipped.
                            if (queryAPI != null) {            //已存在此pid和platform的数据，有更新时更新
                                if (pushMaps.get(pid) != null && queryAPI.getUpdatetime() < pushMaps.get(pid)) {
                                    PushDB.getInstance(vActivity).updateAPI(
                                            pid, itemJson.toString(), isRepeat,
                                            pushMaps.get(pid), pushStartTime,
                                            pushEndTime, startTime, endTime, platform);
                                    LogUtils.i("Anzhi_push: update push pid: " + pid);
                                } else {
                                    LogUtils.w("Anzhi_push: pid: " + pid + " is exists! show by other game!");
                                    continue;
                                }
                            } else {        //进了这里，说明此pid和platform的数据，之前不存在
                                long now = System.currentTimeMillis() / 1000;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                // Seconds since local midnight; at 14:30:00 this is 52200.
                                // start_time and end_time are compared as epoch seconds, show_time
                                // start and end as seconds of the day.
                                long secondsOfDay = Math.abs(calendar.getTimeInMillis() / 1000 - now);
                                // Shown now only when inside both the date range and the daily
                                // window; entries outside are stored with 0 in the argument that
                                // shown entries fill with isRepeat == 1 ? 0 : 1.
                                if (now >= pushStartTime && now <= pushEndTime && secondsOfDay >= startTime && secondsOfDay <= endTime) {
                                    boolean isValid = isValidForCurrentGame(vActivity, itemJson.toString());
                                    if (isValid) {
                                        PushDB.getInstance(vActivity).insertAPI(
                                                pid, itemJson.toString(),
                                                pushMaps.get(pid) == null ? 0 : pushMaps.get(pid),
                                                pushStartTime, pushEndTime, startTime, endTime,
                                                isRepeat, isRepeat == 1 ? 0 : 1, platform, upid);
                                        // A one-shot entry is marked state 1 before it is shown.
                                        if (isRepeat == 0) {
                                            PushDB.getInstance(vActivity).updatePushState(pid, 1, platform);
                                        }
                                        startNotify(pid, itemJson.toString());
                                    } else {
                                        PushDB.getInstance(vActivity).insertAPI(
                                                pid, itemJson.toString(),
                                                pushMaps.get(pid) == null ? 0 : pushMaps.get(pid),
                                                pushStartTime, pushEndTime, startTime, endTime,
                                                isRepeat, 0, platform, upid);
                                        LogUtils.i("Anzhi_push: isInvalid insert push pid: " + pid);
                                    }
                                } else {
                                    PushDB.getInstance(vActivity).insertAPI(
                                            pid, itemJson.toString(),
                                            pushMaps.get(pid) == null ? 0 : pushMaps.get(pid),
                                            pushStartTime, pushEndTime, startTime, endTime,
                                            isRepeat,
                                            0, platform, upid);
                                    LogUtils.i("Anzhi_push: insert push pid: " + pid);
                                }
                            }
                        }
                    } else {
                        isResumeReqAPI = true;
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        }
    }

    /**
     * 检查存在的push
     */
    private void checkPush(Context vActivity, long timeStamp, int platform) {
        // Queries entries for the given time and platform, then for each: skips delete state 1,
        // skips repeatable entries shown in the last 24 hours, re-fetches entries whose
        // game_filter lacks this package, skips entries not valid for this game, and passes the
        // rest to the listener. Each entry has its own catch, so one failure does not stop the
        // others, but a flag mismatch ends the whole check.
        List<APIItem> items = PushDB.getInstance(vActivity).queryAPI(timeStamp, platform);
        LogUtils.d("Anzhi_push: 检查本地push");
        // Read only for logging the stored rows.
        List<APIItem> tempItems = PushDB.getInstance(vActivity).queryAllAPI(platform);
        if (tempItems != null) {
            for (int i = 0; i < tempItems.size(); i++) {
                APIItem temp = tempItems.get(i);
                LogUtils.d("Anzhi_push DB已存在的push: pid= " + temp.getPid() + ", del= " + temp.getDelState());
            }
        }
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                try {
                    APIItem item = items.get(i);
                    if (item.getDelState() == 1) {
                        continue;
                    }
                    boolean isRepeat = item.isRepeat();
                    LogUtils.e("Anzhi_push " + upid + "==" + item.getUid() + " isRepeat " + isRepeat);
                    // 24 * 60 * 60 * 1000 is 86400000 ms; a repeatable entry last stamped 10 hours
                    // ago is skipped, one stamped 30 hours ago is shown again.
                    if (isRepeat && item.getLastModifyTime() > 0
                            && System.currentTimeMillis() - item.getLastModifyTime() < 24 * 60 * 60 * 1000L) {
                        LogUtils.w("Anzhi_push pid=" + item.getPid() + " 为不点击继续推送，已经显示过，24小时后再显示！！");
                    } else {
                        // When this package is not in game_filter, the entry is re-fetched
                        // read-only and then goes on to the display step below with its stored
                        // data, without the game check.
                        boolean bInstall = existsPkgName(vActivity, item.getData());
                        if (!bInstall) {
                            long flag = DataControl
                                    .getInstance(vActivity.getApplicationContext())
                                    .getPushUniqueFlag();
                            if (flag != mUniqueFlag) {
                                LogUtils.w("Anzhi_push self is not exit return!!");
                                return;
                            }
                            reqAPI(vActivity, item, true);
                        } else {
                            boolean isValid = isValidForCurrentGame(vActivity, item.getData());
                            if (!isValid) {
                                LogUtils.i("Anzhi_push: 找到push,但当前游戏或当前包名不符合该push显示条件,  pid= " + item.getPid());
                                continue;
                            }
                        }
                        LogUtils.i("Anzhi_push: 找到符合条件push, pid= " + item.getPid());
                        // One-shot entries are marked state 1 before display, so this happens even
                        // when no listener is set.
                        if (!isRepeat) {
                            PushDB.getInstance(vActivity).updatePushState(item.getPid(), 1, platform);
                        }
                        if (mListener != null) {
                            LogUtils.i("Anzhi_push: pid= " + item.getPid() + ", data= " + item.getData());
                            if (!StringUtils.isEmpty(item.getData())) {
                                mListener.onShowPush(item.getPid(), item.getData());
                                // Stamps the entry with the current time only after it was handed
                                // to the listener.
                                PushDB.getInstance(vActivity).updatePush(item.getPid(), System.currentTimeMillis());
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        }
    }

    /**
     * True only when game_filter has an entry whose pkg is this package and whose filter is 0. The
     * first matching entry decides: for two entries for this package with filter 1 then 0, the
     * result is false. Empty data, invalid JSON or no game_filter give false.
     */
    private boolean isValidForCurrentGame(Context vActivity, String data) {  //数据有效 即true  无效即false
        if (!StringUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                JSONArray array = json.optJSONArray("game_filter");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject filter = array.optJSONObject(i);
                        if (vActivity.getPackageName().equals(filter.optString("pkg"))) {
                            if (filter.optInt("filter") == 0) {
                                return true;
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 查询当前包名是否在game_filter中
     */
    private boolean existsPkgName(Context context, String data) {
        // Unlike isValidForCurrentGame, any entry naming this package returns true, whatever its
        // filter value.
        if (!StringUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                JSONArray array = json.optJSONArray("game_filter");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject filter = array.optJSONObject(i);
                        if (context.getPackageName().equals(filter.optString("pkg"))) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Requests one pid, with read_only=1 when resetReq is set, and reads only the first array
     * element. It returns false only when that element has is_data false; a null response, an
     * exception or a deleted item all give true. For an item with delete state 0 the new item JSON
     * is saved with the stored timing values, and the push is shown and marked state 1 if valid
     * for this game.
     */
    private boolean reqAPI(Context context, APIItem item, boolean resetReq) {
        String sn = getSN(context);
        UserInfo userInfo = DataControl.getInstance(context).getUserInfo();
        this.sid = userInfo != null ? userInfo.getSid() : "";
        this.upid = userInfo != null ? userInfo.getPid() : "";
        String pkgs = getInstalledGamePkg(context);
        String url = "?sid=" + sid + "&upid="
                + upid + "&pid=" + item.getPid()
                + "&imei=" + imei + "&imsi="
                + imsi + "&mac=" + mac + "&sdk_int="
                + sdkInt + "&model=" + model
                + "&pkg=" + pkgName + "&sn=" + sn
                + "&resolution=" + resolution + "&platform=" + platform
                + "&vr=" + PUSH_VR + "&anzhi_sdk_vr=" + AzSDKParameter.sPluginVersionCode
                + "&local_game=" + pkgs + (resetReq ? "&read_only=1" : "");
        PushHttpEngine eng = new PushHttpEngine(context);
        String[] response = eng.request(PushHttpEngine.API_URL + url);
        if (response != null) {
            try {
                JSONArray jsonarr = new JSONArray(response[0]);
                JSONObject jsonobj = jsonarr.optJSONObject(0);
                boolean isData = jsonobj.optBoolean("is_data", true);
                if (!isData) {
                    return false;
                }
                int isRepeat = jsonobj.optInt("is_repeat");
                JSONObject itemJson = jsonobj.optJSONObject("item");
                if (item != null && item.getDelState() == 0) {
                    boolean isValid = isValidForCurrentGame(context, itemJson.toString());
                    if (isValid) {
                        PushDB.getInstance(context).updatePushState(item.getPid(), 1, platform);
                        startNotify(item.getPid(), itemJson.toString());
                    }
                    PushDB.getInstance(context).updateAPI(
                            item.getPid(), itemJson.toString(), isRepeat,
                            item.getUpdatetime(), item.getPushStartTime(),
                            item.getPushEndTime(),
                            (int) item.getShowStartTime(),
                            (int) item.getShowEndTime(), platform);
                    return true;
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        return true;
    }

    /**
     * Hands non-empty data to the listener; nothing is recorded in PushDB here.
     */
    public void startNotify(int pid, String data) {
        if (mListener != null) {
            LogUtils.i("Anzhi_push: startNotify pid= " + pid
                    + ", data= " + data);
            if (!StringUtils.isEmpty(data)) {
                mListener
                        .onShowPush(pid, data);
            }
        }
    }

    /**
     * In the call paths shown it is invoked on the worker thread or a request thread, not the main
     * thread.
     */
    public interface OnShowPushListener {
        void onShowPush(int pid, String data);
    }

    /**
     * 获取标识
     */
    public String getSN(Context context) {
        return getSN(context, true);
    }

    /**
     * 获取标识
     */
    public String getSN(Context context, boolean requestProtocol) {
        synchronized (sLock) {
            String innerSN = DataControl.getInstance(context).getDeviceSN();
            String sdSN = PushDB.getInstance(context).getSN();
            try {
                if (sdSN != null && sdSN.length() > 0) {
                    String realSN = Des3Util.decrypt(
                            sdSN, "012345678901234567890123");
                    LogUtils.i("Anzhi_push db exists sn: " + realSN);
                    if (!StringUtils.isEmpty(realSN)) {
                        if (!sdSN.equals(innerSN)) {
                            LogUtils.i("Anzhi_push copy sdcard sn to inner!!");
                            DataControl.getInstance(context).setDeviceSN(sdSN);
                        }
                        return realSN;
                    } else {
                        PushDB.getInstance(context).saveSN("");
                    }
                }
                if (!StringUtils.isEmpty(innerSN)) {
                    String realSN = Des3Util.decrypt(
                            innerSN, "012345678901234567890123");
                    if (!StringUtils.isEmpty(realSN)) {
                        LogUtils.i("Anzhi_push copy inner sn to sdcard!!");
                        PushDB.getInstance(context).saveSN(innerSN);
                        return realSN;
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/usercenter/" + ".sn");
            if (file.exists()) {
                String val = null;
                try {
                    FileInputStream fi = new FileInputStream(file);
                    DataInputStream di = new DataInputStream(fi);
                    // Only the first line of the file is read and used.
                    val = di.readLine();
                    di.close();
                    if (val != null && val.length() > 0) {
                        String realSN = Des3Util.decrypt(
                                val, "012345678901234567890123");
                        if (!StringUtils.isEmpty(realSN)) {
                            boolean b = PushDB.getInstance(context).saveSN(val);
                            DataControl.getInstance(context).setDeviceSN(val);
                            LogUtils.i("Anzhi_push found /sdcard/usercenter/.sn file copy sn to DB: " + b);
                            return realSN;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
            String temp = null;
            // Without the protocol request a throwaway "temp0_<millis>_0" serial is returned and
            // not stored, so the next call searches again.
            if (!requestProtocol) {
                temp = "temp0_" + System.currentTimeMillis() + "_0";
            } else {
                PushHttpEngine eng = new PushHttpEngine(context);
                String params = "?act=add" + "&imei=" + imei + "&imsi=" + imsi + "&mac=" + mac
                        + "&sdk_int=" + sdkInt + "&model=" + model
                        + "&abi=" + abi + "&rom=" + rom
                        + "&resolution=" + resolution
                        + "&simsn=" + simSn + "&pkg=" + pkgName
                        + "&platform=" + platform + "&vr=" + PUSH_VR + "&anzhi_sdk_vr=" + AzSDKParameter.sPluginVersionCode;
                // Local variable; it hides the start field and does not affect the debounce.
                long start = System.currentTimeMillis();
                String[] response = eng
                        .request(PushHttpEngine.SN_URL
                                + params);
                long end = System.currentTimeMillis();
                long cost = end - start;
                if (response != null) {
                    try {
                        String jsonStr = response[0];
                        JSONObject json = new JSONObject(jsonStr);
                        String sn = json.optString("sn");
                        temp = sn;
                        String resultv = Des3Util.encrypt(sn,
                                "012345678901234567890123");
                        // On success the encrypted serial goes to both stores and the plain serial
                        // from the server is returned.
                        if (!StringUtils.isEmpty(resultv)) {
                            PushDB.getInstance(context).saveSN(resultv);
                            DataControl.getInstance(context).setDeviceSN(resultv);
                            LogUtils.w("Anzhi_push save sn to db and save to file");
                            return temp;
                        }
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }
                }
                // After a failed or unusable request, a temporary serial is reused if one was
                // saved before; otherwise one like "temp2_<millis>_350" (350 ms request time) is
                // saved, so later failures return the same value while each call still tries the
                // server first.
                temp = DataControl.getInstance(context).getTempDeviceSN();
                if (StringUtils.isEmpty(temp)) {
                    temp = "temp2_" + System.currentTimeMillis() + "_" + cost;
                    DataControl.getInstance(context).setTempDeviceSN(temp);
                }
            }
            return temp;
        }
    }

    private static boolean isSysApp(PackageInfo pkgInfo) {
        // Checks the FLAG_SYSTEM bit; a package without applicationInfo counts as non-system.
        return ((pkgInfo.applicationInfo != null) && ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
    }

    /**
     * Joins with commas the names of non-system packages whose manifest meta-data has the key
     * ANZHI_SINGLE_SDK_VERSIONS, such as "a.b,c.d", or returns "" when none match. GET_META_DATA
     * is needed for metaData to be filled in. Packages that throw are skipped, and the result goes
     * unencoded into the local_game parameter.
     */
    public String getInstalledGamePkg(Context context) {
        StringBuilder sb = new StringBuilder();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(
                PackageManager.GET_META_DATA);
        if (packages != null && packages.size() > 0) {
            for (int i = 0; i < packages.size(); i++) {
                try {
                    PackageInfo packageInfo = packages.get(i);
                    if (!isSysApp(packageInfo)
                            && packageInfo.applicationInfo != null
                            && packageInfo.applicationInfo.metaData != null
                            && packageInfo.applicationInfo.metaData.get(
                            "ANZHI_SINGLE_SDK_VERSIONS") != null) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(packageInfo.packageName);
                    }
                } catch (Exception e) {
                }
            }
        }
        LogUtils.i("local sdk game: " + sb.toString());
        return sb.toString();
    }

    private boolean resumeLastRequest(Context vActivity) {
        // value[0] is the save time and value[1] the delay in ms; with no saved delay it only
        // stops future resumes and returns true.
        long[] value = DataControl.getInstance(vActivity).getCurrentAPIPushDelay();
        long v = Math.abs(System.currentTimeMillis() - value[0]);
        if (value[0] > 0 && value[1] > 0) {
            try {
                LogUtils.d("Anzhi_push: 继续剩余毫秒：" + (value[1] - v));
                // Remaining wait: saved at T with a delay of 30000, called at T + 10000, it sleeps
                // 20000 ms in 20 one-second steps.
                long sleep = value[1] - v;
                // If the wait has already passed, a new random wait of 5000 to 604999 ms is drawn
                // and saved as the new delay.
                if (sleep < 1) {
                    Random rand = new Random();
                    sleep = rand.nextInt(10 * 60 * 1000) + 5 * 1000;
                    DataControl.getInstance(vActivity).setCurrentAPIPushDelay(System.currentTimeMillis(),
                            sleep);
                }
                for (int i = (int) sleep; i > 0; i -= 1000) {
                    LogUtils.v("Anzhi_push resume: " + i + "毫秒后请求更新PUSH数据");
                    Thread.sleep(1000);
                    long flag = DataControl
                            .getInstance(vActivity.getApplicationContext())
                            .getPushUniqueFlag();
                    if (flag != mUniqueFlag) {
                        LogUtils.w("Anzhi_push self is not exit return!!");
                        return false;
                    }
                }
                // With empty saved parameters nothing is sent, the saved delay stays, and
                // isResumeReqAPI stays true, so the next pass waits again.
                String httpParams = DataControl.getInstance(vActivity).getCurrentFailedAPIPush();
                LogUtils.d("Anzhi_push: last api params: " + httpParams);
                if (!StringUtils.isEmpty(httpParams)) {
                    // Adds the serial and user if the saved string lacks them, and removes
                    // read_only=1 so the request is not read-only.
                    if (!httpParams.contains("&sn=")) {
                        String sn = getSN(vActivity);
                        httpParams += "&sn=" + sn;
                    }
                    if (!httpParams.contains("sid=")) {
                        UserInfo userInfo = DataControl.getInstance(vActivity).getUserInfo();
                        this.sid = userInfo != null ? userInfo.getSid() : "";
                        this.upid = userInfo != null ? userInfo.getPid() : "";
                        httpParams += "&sid=" + sid + "&upid=" + upid;
                    }
                    PushHttpEngine engine = new PushHttpEngine(vActivity);
                    String[] response = engine
                            .request(PushHttpEngine.API_URL
                                    + httpParams.replace("&read_only=1",
                                    ""));
                    // A null response returns false, so start ends that pass without the CDN
                    // check; a response clears the saved request and stops resuming.
                    if (response != null) {
                        isResumeReqAPI = false;
                        DataControl.getInstance(vActivity).setCurrentAPIPush("");
                        DataControl.getInstance(vActivity).setCurrentAPIPushDelay(0, 0);
                        JSONArray jsonArr = new JSONArray(response[0]);
                        for (int l = 0; l < jsonArr.length(); l++) {
                            JSONObject jsonData = jsonArr.optJSONObject(l);
                            boolean isData = jsonData.optBoolean("is_data", true);
                            // Unlike reqAPI, is_data false is skipped without saving the pid as
                            // invalid.
                            if (!isData) {
                                continue;
                            }
                            int pid = jsonData.optInt("pid");
                            int isRepeat = jsonData.optInt("is_repeat");
                            long pushStartTime = jsonData.optLong("start_time");
                            long pushEndTime = jsonData.optLong("end_time");
                            JSONObject showtimeJson = jsonData.optJSONObject("show_time");
                            int startTime = showtimeJson.optInt("start");
                            int endTime = showtimeJson.optInt("end");
                            JSONObject itemJson = jsonData.optJSONObject("item");
                            itemJson.optInt("push_type", 0);
                            APIItem apiItem = PushDB.getInstance(vActivity).queryAPI(pid, platform);
                            // Only pids with no stored row are inserted, with update time 0;
                            // existing rows are not changed. The date range and daily window
                            // decide whether the entry is shown now, as in reqAPI.
                            if (apiItem == null) {
                                long now = System.currentTimeMillis() / 1000;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                long secondsOfDay = Math.abs(calendar.getTimeInMillis() / 1000 - now);
                                if (now >= pushStartTime && now <= pushEndTime && secondsOfDay >= startTime && secondsOfDay <= endTime) {
                                    boolean isValid = isValidForCurrentGame(vActivity, itemJson.toString());
                                    if (isValid) {
                                        PushDB.getInstance(vActivity).insertAPI(
                                                pid, itemJson.toString(), 0,
                                                pushStartTime, pushEndTime, startTime, endTime,
                                                isRepeat, isRepeat == 1 ? 0 : 1, platform, upid);
                                        if (isRepeat == 0) {
                                            PushDB.getInstance(vActivity)
                                                    .updatePushState(pid, 1, platform);
                                        }
                                        startNotify(pid, itemJson.toString());
                                    } else {
                                        PushDB.getInstance(vActivity).insertAPI(
                                                pid, itemJson.toString(), 0,
                                                pushStartTime, pushEndTime, startTime, endTime,
                                                isRepeat, 0, platform, upid);
                                    }
                                } else {
                                    PushDB.getInstance(vActivity).insertAPI(
                                            pid, itemJson.toString(),
                                            0,
                                            pushStartTime, pushEndTime, startTime,
                                            endTime,
                                            isRepeat,
                                            0, platform, upid);
                                    LogUtils.i("Anzhi_push: insert last push pid: " + pid);
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        } else {
            isResumeReqAPI = false;
        }
        return true;
    }

    public static String getTime() {
        // Returns "[yyyy-MM-dd HH:mm:ss] " with a trailing space, using the default locale and
        // time zone; a new formatter is built per call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return '[' + format.format(new Date()) + "] ";
    }
}
