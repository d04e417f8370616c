/*
 * Downloads one app's file, keyed by its aid, as several byte ranges ("parts") fetched in parallel
 * by AnzhiDownloadThread workers, with every part stored in AnzhiTableDownloadThread so a stopped
 * download can resume. run() takes a static per-aid lock, then either splits the remaining bytes
 * into new parts or reloads the stored ones, and starts workers up to a thread limit. Workers
 * report back through the onDownload* and onCanceled methods. These set each part's state under
 * the mThreadInfos monitor, and the last part to stop reports the task outcome to DownloadCallback
 * and releases the lock. A worker that finishes calls checkAndHelpOthers to take a queued part or
 * to split the largest range still downloading. setDownloadCallback must be called before run(),
 * which uses the callback without a null check.
 */
package com.priravan.download.lib;

import android.content.Context;
import android.os.Process;

import com.priravan.common.async.BackgroundTask;
import com.priravan.common.net.ApnInfo;
import com.priravan.common.net.Connectivity;
import com.priravan.common.net.Connectivity.NetType;
import com.priravan.common.util.FileUtils;
import com.priravan.common.util.LogUtils;
import com.priravan.common.util.StringUtils;
import com.priravan.common.util.SystemUtils;
import com.priravan.download.lib.model.AnzhiDownloadInfo;
import com.priravan.download.lib.model.AnzhiDownloadThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class AnzhiMutiThreadDownloadTask extends BackgroundTask<Void> {
    public static final int TIMEOUT_RETRIED_TIMES = 1000;
    public static final int RETRIED_TIME = 10;
    /**
     * Parts allowed at once on non-WAP networks; getDownloadThreadCount lowers it by sDeviceLevel.
     */
    public static final int DOWNLOAD_THREAD_COUNT = 5;
    /**
     * Parts allowed at once when isSplitPkg reports a WAP APN.
     */
    public static final int WAP_DOWNLOAD_THREAD_COUNT = 3;
    /**
     * When the remaining bytes are at or below this, run() downloads them as a single part.
     */
    public static final long MUTI_DOWNLOAD_THRESHOLD = 512 * 1024;
    public static final int BUFFER_SIZE = 1024 * 6;
    /**
     * A downloading part is split for a helper only when its span, rangeTo minus rangeFrom, is
     * above this.
     */
    public static final long HELP_OTHERS_THRESHOLD = 512 * 1024;
    public static final String DOWNLOAD_CREATE_FOLDER_ERROR = "CFE";
    /**
     * Minimum gap in milliseconds between two throttled progress callbacks; the final callback at
     * full size is not held back by it.
     */
    public static final long MIN_PROGRESS_TIME = 1500;
    /**
     * lockDownloadId tries this many times with a 20 ms sleep between tries, so it waits about 20
     * seconds before giving up.
     */
    private static final int LOCK_MAX_COUNT = 1000;
    /**
     * Maps each aid to the task that holds it, so only one task per aid runs at a time across all
     * instances. Every access synchronizes on the map itself.
     */
    private static Map<Long, AnzhiMutiThreadDownloadTask> sDownloadLocks = new HashMap<>(DOWNLOAD_THREAD_COUNT);
    /**
     * 0～1024，1024～512，512~256, <256（M）
     * 0：其它, 1：预留, 2：512～1024, 3:256~512,4：<256
     **/
    private static int sDeviceLevel = -1;
    private Context mContext;
    private DownloadCallback mDownloadCallback;
    private AnzhiDownloadInfo mDownloadInfo;
    private boolean isOverRange = false;
    /**
     * Every part of this aid, finished ones included. It also serves as the monitor for part state
     * changes, so the checks for whether any part is still in state 1 see a consistent list.
     */
    private List<AnzhiDownloadThreadInfo> mThreadInfos = new ArrayList<AnzhiDownloadThreadInfo>(DOWNLOAD_THREAD_COUNT);
    private AnzhiAsyncCallback mCb;
    private boolean isSilentDownload = false;
    /**
     * Set in run() from getDownloadThreadCount, and forced to 1 for small remainders.
     */
    private int mMaxThreadCnt = 0;
    /**
     * Workers started and not yet stopped. It only changes through the synchronized add/minus
     * methods, which lock on this.
     */
    private volatile int mCurThreadCnt = 0;
    /**
     * Parts waiting for a free worker slot. checkAndHelpOthers polls it before it looks at running
     * parts.
     */
    private LinkedBlockingQueue<AnzhiDownloadThreadInfo> mDownloadThreadQueue = new LinkedBlockingQueue<AnzhiDownloadThreadInfo>();
    /**
     * Time of the last progress callback. Its starting value of 0 makes the first progress report
     * pass the time check.
     */
    private volatile long notifyTime;
    /**
     * Set when a forced failure cancels the task while other parts still run, so onCanceled
     * reports a failure instead of a pause.
     */
    private boolean isForceDownloadFailed = false;

    /**
     * @param context
     * @param dInfo
     * @param isSilent 是否生成静默下载任务
     */
    public AnzhiMutiThreadDownloadTask(Context context, AnzhiDownloadInfo dInfo,
            boolean isSilent) {
        mContext = context;
        mDownloadInfo = dInfo;
        isSilentDownload = isSilent;
        LogUtils.i("Download thread " + this + " created, appId="
                + dInfo.getAid() + ", isSilent=" + isSilent);
    }

    /**
     * @param context
     * @param dInfo
     */
    public AnzhiMutiThreadDownloadTask(Context context, AnzhiDownloadInfo dInfo) {
        this(context, dInfo, false);
    }

    @Override
    public String toString() {
        return getClass().getName()
                + '@'
                + Integer.toHexString(hashCode())
                + (mDownloadInfo != null ? (",appId=" + mDownloadInfo.getAid())
                        : "");
    }

    public long getAppId() {
        return mDownloadInfo.getAid();
    }

    /**
     * Expected size of the file being fetched: the delta size in delta mode, else the full app
     * size. All range splitting and completeness checks compare against this value.
     */
    public long getDownloadSize() {
        return mDownloadInfo.isDeltaMode() ? mDownloadInfo.getDeltaSize()
                : mDownloadInfo.getAppSize();
    }

    /**
     * Starts at 5, or 3 on a WAP APN, and subtracts the device level. For example, a non-WAP
     * device at level 2 gets 3 parts. A WAP device at level 4 gets -1, which is raised to 1. Any
     * file under 600000 bytes gets 1 part. run() sets sDeviceLevel before calling this, so the -1
     * start value is never subtracted.
     */
    private int getDownloadThreadCount() {
        int count;
        count = isSplitPkg(Connectivity.getInstance(mContext)
                .getCurrentApnInfo()) ? WAP_DOWNLOAD_THREAD_COUNT
                : DOWNLOAD_THREAD_COUNT;
        count -= sDeviceLevel;
        if (getDownloadSize() < 600000L) {
            count = 1;
        }
        if (count < 1) {
            count = 1;
        }
        return count;
    }

    /**
     * Maps SystemUtils.getRAM() to a level by comparing it with 1024, 512 and 256. For example,
     * 700 gives 2. Level 1 is never returned.
     */
    private static int getDeviceLevel() {
        int ram = SystemUtils.getRAM();
        return ram > 1024 ? 0 : (ram > 512 ? 2 : (ram > 256 ? 3 : 4));
    }

    public void setDownloadCallback(DownloadCallback cb) {
        this.mDownloadCallback = cb;
    }

    public void setAsyncCallback(AnzhiAsyncCallback cb) {
        this.mCb = cb;
    }

    /**
     * Returns true only for CMWAP, CTWAP or UNIWAP, and false for a null input. A mobile network
     * whose APN name is null or empty is first re-read from Connectivity before its type is
     * checked.
     */
    public boolean isSplitPkg(ApnInfo apnInfo) {
        boolean res = false;
        if (apnInfo != null) {
            NetType netType = apnInfo.getNetType();
            if (netType != NetType.WIFI && netType != NetType.OTHER
                    && netType != NetType.NONE
                    && (apnInfo.getApn() == null || apnInfo.getApn().equals(""))) {
                apnInfo = Connectivity.getInstance(mContext)
                        .getCurrentApnInfo();
            }
            if (apnInfo != null) {
                netType = apnInfo.getNetType();
                if (netType == NetType.CMWAP || netType == NetType.CTWAP
                        || netType == NetType.UNIWAP) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Adds vcode, nettype and wap query parameters, joined with '&' if the URL already has a '?',
     * else starting with '?'. All spaces are then stripped from the whole URL. If the net type
     * name is empty, the URL is returned unchanged.
     */
    public String appendHttpGetParam(String url) {
        String ntVal = Connectivity.getInstance(mContext).getCurrentNetType()
                .name();
        if (!StringUtils.isEmpty(ntVal)) {
            try {
                ntVal = URLEncoder.encode(ntVal, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(e);
                // Fallback encode that uses the platform default charset.
                ntVal = URLEncoder.encode(ntVal);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            sb.append(url.indexOf('?') != -1 ? '&' : '?');
            sb.append("vcode=").append(AnzhiDownloadConfig.getVersionCode());
            sb.append("&nettype=").append(ntVal);
            sb.append("&wap=").append(
                    Connectivity.getInstance(mContext).getCurrentNetTypeName());
            url = sb.toString().replace(" ", "");
        }
        return url;
    }

    /**
     * Polls the lock map up to LOCK_MAX_COUNT times and returns false if the aid stays taken. The
     * Long key is unboxed for the comparison, so ids match by value. The lock is not reentrant: an
     * entry held by this same task also blocks. An interrupt during the sleep is logged and the
     * loop keeps going.
     */
    private boolean lockDownloadId(long id) {
        int count = 0;
        while (count++ < LOCK_MAX_COUNT) {
            boolean wasLocked = false;
            synchronized (sDownloadLocks) {
                Set<Long> ids = sDownloadLocks.keySet();
                for (Long i : ids) {
                    if (i == id) {
                        wasLocked = true;
                        break;
                    }
                }
                if (!wasLocked) {
                    LogUtils.i("Put lock aid " + mDownloadInfo.getAid() + " " + this);
                    sDownloadLocks.put(id, this);
                    return true;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtils.e(e);
            }
        }
        return false;
    }

    /**
     * Removes the entry only if this task holds it, so a task cannot free another task's lock. It
     * then always marks this task cancelled. Every path that ends the task therefore leaves
     * shouldCancel() true afterwards.
     */
    private void unlockDownloadId(long id) {
        synchronized (sDownloadLocks) {
            AnzhiMutiThreadDownloadTask dt = sDownloadLocks.get(id);
            if (dt == this) {
                sDownloadLocks.remove(id);
                LogUtils.i(" sDownloadLocks.remove " + dt + ", me " + this + " " + mDownloadInfo.getAid());
            } else if(dt != null) {
                LogUtils.w("Ignored unlockDownloadId ! diff obj " + dt + ", me " + this + " " + mDownloadInfo.getAid());
            }
        }

        synchronized (this) {
            super.cancel();
        }
    }

    public void forceRelease() {
        unlockDownloadId(mDownloadInfo.getAid());
    }

    /**
     * Runs in the caller's thread, both through execute() and when called again on the resume path
     * below. Each branch either hands parts to workers, which later release the lock, or releases
     * the lock itself before it returns.
     */
    public void run() {
        if (mDownloadInfo == null || mContext == null) {
            return;
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if(!lockDownloadId(getAppId())) {
            LogUtils.e("Locked timeout,returned! " + this);
            return;
        }
        // Download states 2 and 5 stop the run before any part starts. The lock taken just above
        // must be released here.
        if (mDownloadInfo.getDownloadState() == 2
                || mDownloadInfo.getDownloadState() == 5) {
            LogUtils.e("Download state is waiting or downloaded,returned! "
                    + this);
            unlockDownloadId(getAppId());
            return;
        }
        // The level is static, so RAM is read once per process.
        if (sDeviceLevel == -1) {
            sDeviceLevel = getDeviceLevel();
        }
        mDownloadInfo.resetTrackingSpeed();
        mDownloadInfo.setDownloadState(1);
        mDownloadCallback.onDownloadStart(mDownloadInfo);
        mMaxThreadCnt = getDownloadThreadCount();
        LogUtils.i("mMaxThreadCnt " + mMaxThreadCnt);

        // Three outcomes follow: nothing left completes at once, bytes left start parts, and more
        // bytes than the size fails with error type 3.
        long currentBytes = mDownloadInfo.getCurrentBytes();
        long expectedBytes = getDownloadSize() - currentBytes;
        LogUtils.i("currentBytes: " + currentBytes + ", expectedBytes: "
                + expectedBytes);
        if (expectedBytes == 0) {
            if (mDownloadCallback != null) {
                // The task may have been cancelled between taking the lock and this point; it then
                // completes silently.
                if (!shouldCancel()) {
                    mDownloadCallback.onDownloadComplete(mDownloadInfo);
                } else {
                    LogUtils.i(Process.myTid() + " completed but canceled");
                }
            }
            unlockDownloadId(getAppId());
        } else if (expectedBytes > 0) {
            // Stored parts for this aid decide between a fresh split and a resume.
            List<AnzhiDownloadThreadInfo> ts = AnzhiTableDownloadThread
                    .getInstance(mContext).find(
                            "aid=" + mDownloadInfo.getAid(), null, null, null);
            LogUtils.e("threadInfos " + ts);
            if (ts == null || ts.size() == 0) {
                if (currentBytes > 0) {
                    // Record the already downloaded head of the file as a finished part
                    AnzhiDownloadThreadInfo fileInfo = new AnzhiDownloadThreadInfo();
                    fileInfo.setAid(mDownloadInfo.getAid());
                    fileInfo.setThreadId(-1);
                    fileInfo.setCurrentBytes(currentBytes);
                    fileInfo.setRangeFrom(0);
                    fileInfo.setRangeTo(currentBytes - 1);
                    fileInfo.setThreadSize(currentBytes);
                    fileInfo.setState(5);
                    AnzhiTableDownloadThread.getInstance(mContext).add(fileInfo);
                    mThreadInfos.add(fileInfo);
                }

                // Each part covers sectionSize + 1 bytes, with the end clamped to the last byte.
                // For example, with 0 bytes done, a size of 2000000 and 5 parts, sectionSize is
                // 400000. The parts run 0-400000, 400001-800001, 800002-1200002 and
                // 1200003-1600003, and the last is clamped to 1600004-1999999. That is 2000000
                // bytes in all.
                long sectionSize = 0;
                if (expectedBytes > MUTI_DOWNLOAD_THRESHOLD) {
                    sectionSize = expectedBytes / mMaxThreadCnt;
                } else {
                    // A small remainder overrides the computed thread limit as well.
                    mMaxThreadCnt = 1;
                    sectionSize = expectedBytes;
                }
                List<AnzhiDownloadThreadInfo> parts = new ArrayList<AnzhiDownloadThreadInfo>();
                for (int i = 0; i < mMaxThreadCnt; i++) {
                    AnzhiDownloadThreadInfo threadInfo = new AnzhiDownloadThreadInfo();
                    threadInfo.setAid(mDownloadInfo.getAid());
                    threadInfo.setThreadId(i);
                    threadInfo.setCurrentBytes(0);
                    threadInfo.setRangeFrom(currentBytes + i
                            * (sectionSize + 1));
                    threadInfo.setRangeTo(Math.min(getDownloadSize() - 1,
                            threadInfo.getRangeFrom() + sectionSize));
                    threadInfo.setThreadSize((threadInfo.getRangeTo() - threadInfo
                            .getRangeFrom()) + 1);
                    threadInfo.setState(1);
                    AnzhiTableDownloadThread.getInstance(mContext).add(
                            threadInfo);
                    parts.add(threadInfo);
                }
                // Every part is listed as downloading before any starts, so a part that finishes
                // first still sees the others in state 1.
                synchronized (mThreadInfos) {
                    mThreadInfos.addAll(parts);
                }
                for (AnzhiDownloadThreadInfo threadInfo : parts) {
                    checkAndStartThread(threadInfo);
                }
            } else {
                // Resume path: unfinished parts start until the thread limit is reached, and the
                // rest wait in the queue.
                boolean hasToDownload = false;
                for (AnzhiDownloadThreadInfo threadInfo : ts) {
                    LogUtils.i("find exist threadinfo " + threadInfo);
                    mThreadInfos.add(threadInfo);
                    LogUtils.e("threadInfo.getState() " + threadInfo.getState());
                    if (threadInfo.getState() != 5) {
                        if (mMaxThreadCnt <= mCurThreadCnt) {
                            mDownloadThreadQueue.offer(threadInfo);
                            LogUtils.i(threadInfo + " over maxthreadcount, add to Queue!");
                        } else {
                            // State 1 is set before the worker starts, so the completion checks
                            // count this part as running.
                            threadInfo.setState(1);
                            checkAndStartThread(threadInfo);
                        }
                        hasToDownload = true;
                    }
                }
                LogUtils.e("hasToDownload " + hasToDownload);
                // Every stored part is finished but bytes remain, so the stored parts are dropped
                // and run() starts again, splitting the rest anew. The lock entry must be removed
                // first, without the cancel that unlockDownloadId makes: lockDownloadId only checks
                // whether the id is present, so run() would otherwise wait out all its tries on its
                // own entry.
                if (!hasToDownload) {
                    AnzhiTableDownloadThread.getInstance(mContext).removeByAid(mDownloadInfo.getAid());
                    mThreadInfos.clear();
                    synchronized (sDownloadLocks) {
                        sDownloadLocks.remove(mDownloadInfo.getAid());
                    }
                    run();
                } else {
                    // Task progress becomes the sum of every part's bytes, including the finished
                    // head part with id -1.
                    syncDownloadedBytes();
                    if (mMaxThreadCnt > mCurThreadCnt) {
                        LogUtils.i("Do not reach maxthreadcount, start to help others!");
                        // Spare thread slots are offered to checkAndHelpOthers, which starts
                        // nothing when no part qualifies. The count is taken once, as each
                        // started helper raises mCurThreadCnt.
                        for (int i = 0, spare = mMaxThreadCnt - mCurThreadCnt; i < spare; i++) {
                            checkAndHelpOthers(null);
                        }
                    }
                }
            }
            LogUtils.d("start download DownloadInfo  " + mDownloadInfo.getAid()
                    + "/" + mDownloadInfo.getCurrentBytes() + "/"
                    + mDownloadInfo.getDownloadState() + "/" + mDownloadInfo
                    .getAppSize() + "/" + mDownloadInfo.getDeltaSize());
        } else {
            // More bytes are recorded than the file should have, so the task fails with type 3.
            // The message includes the size actually found on disk.
            String path = mDownloadInfo.getApkPath();
            mDownloadInfo.setErrorType(3);
            mDownloadInfo.setErrorInfo(
                    "The download bytes is incorrect when start download! CurrentBytes:"
                            + mDownloadInfo.getCurrentBytes() + "\t"
                            + "Totalbytes:" + getDownloadSize() + ", Dir:"
                            + path + ", Len:" + FileUtils.getSize(path),
                    Connectivity.getInstance(mContext).getCurrentApnInfo());
            mDownloadCallback.onDownloadFailed(mDownloadInfo);
            unlockDownloadId(getAppId());
        }

    }

    /**
     * Callers other than run() hold the mThreadInfos monitor while this iterates, because workers
     * add parts to the list.
     */
    private void syncDownloadedBytes() {
        long totalCurBytes = 0;
        for (AnzhiDownloadThreadInfo threadInfo : mThreadInfos) {
            totalCurBytes += threadInfo.getCurrentBytes();
        }
        mDownloadInfo.setCurrentBytes(totalCurBytes);
    }

    /**
     * Always returns true. The count rises only after start(), on the calling thread.
     */
    private boolean checkAndStartThread(AnzhiDownloadThreadInfo threadInfo) {
        AnzhiDownloadThread downPart = new AnzhiDownloadThread(mContext,
                threadInfo, mDownloadInfo, this, isSilentDownload);
        downPart.start();
        addCurrentThreadCount();
        return true;
    }

    private synchronized void addCurrentThreadCount() {
        mCurThreadCnt++;
    }

    private synchronized void minusCurrentThreadCount() {
        mCurThreadCnt--;
    }

    /**
     * Returns true only when the summed bytes equal the expected size. On a mismatch it also
     * reports the task failed with error type 3, if a callback is set. Callers therefore just
     * return on false.
     */
    private boolean checkSize() {
        String path = mDownloadInfo.getApkPath();
        boolean result = false;
        if (isOverRange) {
            result = isOverRange;
        } else if (mDownloadInfo.getCurrentBytes() != getDownloadSize()) {
            result = false;
            LogUtils.e("the download bytes is incorrect! "
                    + mDownloadInfo.getCurrentBytes() + "/" + getDownloadSize()
                    + "/" + FileUtils.getSize(path));
            if (mDownloadCallback != null) {
                mDownloadInfo.setErrorType(3);
                mDownloadCallback.onDownloadFailed(mDownloadInfo);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Re-sums the parts first. Overshooting the size cancels the task and reports failure through
     * checkSize, returning false. Otherwise it returns true at exactly full size or once
     * MIN_PROGRESS_TIME has passed since the last notification.
     */
    private boolean reachRefresh() {
        boolean reach = false;
        synchronized (mThreadInfos) {
            syncDownloadedBytes();
        }
        if (mDownloadInfo.getCurrentBytes() > getDownloadSize()) {
            cancel();
            checkSize();
        } else {
            reach = mDownloadInfo.getCurrentBytes() == getDownloadSize()
                    || (System.currentTimeMillis() - notifyTime > MIN_PROGRESS_TIME);
        }
        return reach;
    }

    /**
     * A pending task runs synchronously in the calling thread. A cancelled one only fires the done
     * callback, and a running or finished one is refused with a log.
     */
    @Override
    public boolean execute() {
        boolean res = false;
        switch (mStatus) {
            case RUNNING:
                LogUtils.e("Cannot execute task: the task is already running.");
                break;
            case FINISHED:
                LogUtils.e("Cannot execute task: the task has already been executed (a task can be executed only once)");
                break;
            case PENDING:
                mStatus = Status.RUNNING;
                doInBackground();
                res = true;
                break;
            case CANCELLED:
                onCancelledInBackground();
                break;
        }
        return res;
    }

    @Override
    protected Void doInBackground() {
        run();
        return null;
    }

    @Override
    protected void onDoneInBackground(Void result) {
        if (mCb != null) {
            mCb.onDoneInBackground();
        }
    }

    /**
     * Cancellation ends the same way as a normal finish: mCb is told the task is done.
     */
    @Override
    protected void onCancelledInBackground() {
        onDoneInBackground(null);
    }

    /**
     * True only when the first argument is a Long equal to this task's aid.
     */
    @Override
    public boolean match(Object... params) {
        return params != null && params.length > 0
                && params[0] instanceof Long
                && (Long) params[0] == mDownloadInfo.getAid();
    }

    /**
     * Marks the task cancelled, then frees its aid lock; any exception while unlocking is logged,
     * not thrown.
     */
    @Override
    public void cancel() {
        synchronized (this) {
            super.cancel();
        }

        try {
            if(mDownloadInfo != null) {
                unlockDownloadId(mDownloadInfo.getAid());
            }
        } catch (Exception ex) {
            LogUtils.e(ex);
        }
    }

    /**
     * Reads the status under this task's monitor, the same one that cancel and unlockDownloadId
     * use when they change it.
     */
    @Override
    public boolean shouldCancel() {
        synchronized(this) {
            if (mStatus == Status.CANCELLED) {
                LogUtils.w(mDownloadInfo.getAid() + "shouldCancel mStatus " + mStatus);
            }
            return mStatus == Status.CANCELLED;
        }
    }

    /**
     * Task-level events, fired for the whole file rather than per part. The final outcome
     * (complete, failed or suspended) is sent at most once per run, by the last part to stop.
     */
    public interface DownloadCallback {
        /**
         * 下载开始
         * @param downloadInfo
         */
        public void onDownloadStart(AnzhiDownloadInfo downloadInfo);

        /**
         * 下载完成
         * @param downloadInfo
         */
        public void onDownloadComplete(AnzhiDownloadInfo downloadInfo);

        /**
         * 下载失败
         * @param downloadInfo
         */
        public void onDownloadFailed(AnzhiDownloadInfo downloadInfo);

        /**
         * 下载刷新
         * @param downloadInfo
         */
        public void onDownloadProgressed(AnzhiDownloadInfo downloadInfo);

        /**
         * 下载暂停
         * @param downloadInfo
         */
        public void onDownloadSuspended(AnzhiDownloadInfo downloadInfo);
    }

    /**
     * Workers may call this concurrently. The check under the mDownloadInfo monitor starts the
     * speed timers only once per run, since run() resets tracking.
     */
    public void startTrackingSpeed() {
        synchronized (mDownloadInfo) {
            if (!mDownloadInfo.isTrackingSpeed()) {
                mDownloadInfo.startDownload();
                mDownloadInfo.startCurrentDownload();
            }
        }
    }

    /**
     * Marks the part as running under the list monitor and stores the new state.
     */
    public void onDownloadStart(AnzhiDownloadThreadInfo dInfo) {
        synchronized (mThreadInfos) {
            dInfo.setState(1);
        }
        AnzhiTableDownloadThread.getInstance(mContext).updateState(dInfo);
    }

    /**
     * Stores the part's progress and notifies listeners only when reachRefresh allows it, which
     * throttles callbacks across all workers.
     */
    public void onDownloadProgressed(AnzhiDownloadThreadInfo dInfo) {
        dInfo.setState(1);
        if (reachRefresh()) {
            if (AnzhiTableDownloadThread.getInstance(mContext).updateProgress(
                    dInfo, false) < 1) {
                LogUtils.w(" thread table update process failed! " + dInfo);
            }
            notifyTime = System.currentTimeMillis();
            mDownloadCallback.onDownloadProgressed(mDownloadInfo);
        }
        // A task-level state of 2, set from outside while parts run, stops every part through
        // cancel.
        if (mDownloadInfo.getDownloadState() == 2) {
            LogUtils.e("download state is waiting,canceled! " + this);
            cancel();
        }
    }

    /**
     * Finds more work for a free worker and returns true if a part was handed out. Queued parts
     * come first. Otherwise the running part with the widest span is chosen, and failed parts seen
     * on the way are restarted or queued. A queued part is taken whole. A running part is split
     * only when its span is above HELP_OTHERS_THRESHOLD.
     */
    public boolean checkAndHelpOthers(AnzhiDownloadThread threadTask) {
        boolean ret = false;
        AnzhiDownloadThreadInfo tohelpThread = null;
        long reqDownloadBytes = 0;
        boolean isHelpDownloading = false;
        boolean isQueueThread = false;
        AnzhiDownloadThreadInfo threadInfo = null;
        // Same monitor as the thread counter and the completion block, so two workers cannot pick
        // the same part or split it at the same moment.
        synchronized (this) {
            tohelpThread = mDownloadThreadQueue.poll();
            if (tohelpThread == null) {
                for (AnzhiDownloadThreadInfo t : mThreadInfos) {
                    if (t.getState() == 1) {
                        LogUtils.d(t + " require download "
                                + (t.getRangeTo() - t.getRangeFrom())
                                + ", totoal " + t.getThreadSize());
                        if (reqDownloadBytes < t.getRangeTo() - t.getRangeFrom()) {
                            tohelpThread = t;
                            reqDownloadBytes = t.getRangeTo() - t.getRangeFrom();
                        }
                    } else if (t.getState() == 4) {
                        if (mMaxThreadCnt > mCurThreadCnt) {
                            t.setState(1);
                            // Restarts a failed part while slots remain; the counter's lock on
                            // this is re-entered here.
                            checkAndStartThread(t);
                        } else {
                            mDownloadThreadQueue.offer(t);
                        }
                    }
                }
                // 如果没有要重新下载的，就取一个失败的
            } else {
                isQueueThread = true;
                LogUtils.d("Get the threadinfo [" + tohelpThread
                        + "] from queue, start to download!");
            }

            // 提取要帮助的下载线程
            if (tohelpThread == null) {
                // A failed part queued in the scan above can be taken on this second poll.
                tohelpThread = mDownloadThreadQueue.poll();
                if (tohelpThread != null) {
                    isQueueThread = true;
                    LogUtils.d("Get the failed threadinfo [" + tohelpThread
                            + "] from queue, start to download!");
                }

            } else {
                LogUtils.d("Prepare help the downloading threadinfo ["
                        + tohelpThread + "] !");
            }

            // 开始为要帮助的下载线程提供下载支持
            if (tohelpThread != null) {
                // The part is marked downloading before it is listed or this lock is released, so
                // a part finishing meanwhile never finds none in state 1 and completes too early.
                if (isQueueThread) {
                    threadInfo = tohelpThread;
                    threadInfo.setState(1);
                } else {
                    // Span of the part that would be helped, recomputed for the split test.
                    reqDownloadBytes = tohelpThread.getRangeTo()
                            - tohelpThread.getRangeFrom();
                    if (tohelpThread.getState() == 1
                            && (reqDownloadBytes > HELP_OTHERS_THRESHOLD)) {
                        isHelpDownloading = true;
                        threadInfo = new AnzhiDownloadThreadInfo();
                        threadInfo.setAid(mDownloadInfo.getAid());
                        // The helper takes the current list size as its thread id.
                        threadInfo.setThreadId(mThreadInfos.size());
                        threadInfo.setCurrentBytes(0);
                        threadInfo.setState(1);
                        // The helper takes the upper half of the span. For example, a part
                        // spanning 1000000 to 2000000 has a span of 1000000. The helper gets
                        // 1500000-2000000 (500001 bytes), and the helped part is cut to end at
                        // 1499999 below.
                        threadInfo.setRangeFrom(tohelpThread.getRangeTo()
                                - (reqDownloadBytes / 2));
                        threadInfo.setRangeTo(tohelpThread.getRangeTo());
                        threadInfo
                                .setThreadSize(threadInfo.getRangeTo() - threadInfo.getRangeFrom() + 1);
                        if (AnzhiTableDownloadThread.getInstance(mContext).add(
                                threadInfo) > 0) {
                            synchronized (mThreadInfos) {
                                mThreadInfos.add(threadInfo);
                            }
                        } else {
                            threadInfo = null;
                            LogUtils.e("Add help thread info failed!");
                        }
                    }
                }

                if (threadInfo != null) {
                    if (isHelpDownloading) {
                        synchronized (mThreadInfos) {
                            // Shrinks the helped part so it ends just before the helper's start.
                            // If the helped part refuses, the helper is dropped from the list and
                            // never starts.
                            if (tohelpThread.updateRangeInfoForHelped(
                                    threadInfo.getRangeFrom() - 1,
                                    threadInfo.getThreadSize())) {
                                AnzhiTableDownloadThread.getInstance(mContext)
                                        .updateProgress(tohelpThread, false);
                            } else {
                                mThreadInfos.remove(threadInfo);
                                threadInfo = null;
                            }
                        }
                        LogUtils.d(" tohelpThread [" + tohelpThread
                                + "] setRangeToChanged true!");
                    }
                } else {
                    LogUtils.e("Do not reach help-thread-threshold("
                            + reqDownloadBytes + "), end!");
                }
            }
        }
        if (threadInfo != null) {
            LogUtils.d("Start help-thread with threadinfo [" + threadInfo
                    + "]!");
            // With no worker given, a new thread is started. Otherwise the calling worker takes
            // the part and runs it at once, inside this call, so the call returns only when that
            // part ends.
            if (threadTask == null) {
                checkAndStartThread(threadInfo);
            } else {
                threadTask.updateThreadInfo(threadInfo);
                threadTask.run();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Marks the part finished and looks for more work. Only when none is found does the worker
     * count drop. The task completes only if no part is still in state 1.
     */
    public void onDownloadComplete(AnzhiDownloadThreadInfo dInfo,
            AnzhiDownloadThread downloadThread) {
        // The row is stored under the same lock, so the part that finds every part done, and
        // completes the task, never leaves a row behind that still says downloading.
        synchronized (mThreadInfos) {
            dInfo.setState(5);
            AnzhiTableDownloadThread.getInstance(mContext).updateProgress(dInfo,
                    true);
        }
        LogUtils.e(dInfo.getThreadId() + " download Completed!");
        if (!checkAndHelpOthers(downloadThread)) {
            minusCurrentThreadCount();
            synchronized (mThreadInfos) {
                for (AnzhiDownloadThreadInfo t : mThreadInfos) {
                    if (t.getState() == 1) {
                        return;
                    }
                }
            }
            // Parts that finish together both get here: the first one completes and releases the
            // lock, which cancels the task, so the others only log.
            synchronized (this) {
                // checkSize has already reported the failure, so only the lock is released here.
                if (!checkSize()) {
                    unlockDownloadId(getAppId());
                    return;
                }
                // Timing stops before the speed is read, so the reported speed covers the whole
                // run.
                mDownloadInfo.endDownload();
                String speed = mDownloadInfo.getSpeed();
                mDownloadInfo.setConInfo(Connectivity.getInstance(mContext)
                        .getCurrentNetTypeName(), speed, Connectivity
                        .getInstance(mContext).getCurrentApnInfo());
                LogUtils.e(mDownloadInfo.getAppName() + " download speed:" + speed);
                if (mDownloadCallback != null) {
                    if (!shouldCancel()) {
                        mDownloadCallback.onDownloadComplete(mDownloadInfo);
                    } else {
                        LogUtils.e(Process.myTid() + " completed but canceled");
                    }
                }
                unlockDownloadId(getAppId());
            }
        }
    }

    /**
     * A failed part is marked 4, and the whole task fails only once no part is still downloading.
     * A forced failure while other parts download cancels the task, and the last part to stop
     * reports the failure in onCanceled.
     */
    public void onDownloadFailed(AnzhiDownloadThreadInfo dInfo, boolean force) {
        // The counter drops first because this worker stops in every case. The failed part keeps
        // state 4, so a later checkAndHelpOthers can restart it or queue it.
        minusCurrentThreadCount();
        boolean hasDownloading = false;
        synchronized (mThreadInfos) {
            dInfo.setState(4);
            for (AnzhiDownloadThreadInfo t : mThreadInfos) {
                if (t.getState() == 1) {
                    if (!force) {
                        return;
                    }
                    hasDownloading = true;
                }
            }
        }
        if (force && hasDownloading) {
            isForceDownloadFailed = true;
            cancel();
            return;
        }
        // No part is running, so the whole task fails and frees its lock.
        mDownloadInfo.endDownload();
        mDownloadCallback.onDownloadFailed(mDownloadInfo);
        unlockDownloadId(getAppId());
    }

    /**
     * Stores the part's progress, then marks it stopped with state 0. The last running part to
     * stop re-sums the bytes and sends a progress update followed by the suspended event. It then
     * releases the lock.
     */
    public void onDownloadSuspended(AnzhiDownloadThreadInfo dInfo) {
        minusCurrentThreadCount();
        AnzhiTableDownloadThread.getInstance(mContext).updateProgress(dInfo,
                false);
        synchronized (mThreadInfos) {
            dInfo.setState(0);
            for (AnzhiDownloadThreadInfo t : mThreadInfos) {
                if (t.getState() == 1) {
                    return;
                }
            }
        }

        mDownloadInfo.endDownload();
        synchronized (mThreadInfos) {
            syncDownloadedBytes();
        }
        mDownloadCallback.onDownloadProgressed(mDownloadInfo);
        mDownloadCallback.onDownloadSuspended(mDownloadInfo);
        unlockDownloadId(getAppId());
    }

    /**
     * Marks the part stopped and stores its progress. When no part still runs, the task reports
     * either a failure, after a forced failure, or a paused state.
     */
    public void onCanceled(AnzhiDownloadThreadInfo dInfo) {
        minusCurrentThreadCount();
        synchronized (mThreadInfos) {
            LogUtils.w("caceled thread " + dInfo);
            dInfo.setState(0);
            AnzhiTableDownloadThread.getInstance(mContext).updateProgress(
                    dInfo, true);
            for (AnzhiDownloadThreadInfo t : mThreadInfos) {
                if (t.getState() == 1) {
                    LogUtils.w("unCanceled thread " + t + " state " + t.getState());
                    return;
                }
            }
            syncDownloadedBytes();
        }

        mDownloadInfo.endDownload();
        if (isForceDownloadFailed) {
            mDownloadCallback.onDownloadFailed(mDownloadInfo);
        } else {
            // The paused state 3 is set on a clone, so the shared download info keeps its own
            // state.
            AnzhiDownloadInfo dtmp = mDownloadInfo.clone();
            dtmp.setDownloadState(3);
            mDownloadCallback.onDownloadProgressed(dtmp);
        }
        unlockDownloadId(dInfo.getAid());
        LogUtils.i("canceled download DownloadInfo  " + mDownloadInfo.getAid()
                + "/" + mDownloadInfo.getCurrentBytes() + "/"
                + mDownloadInfo.getDownloadState() + "/"
                + mDownloadInfo.getAppSize() + "/"
                + mDownloadInfo.getDeltaSize() + "/" + isForceDownloadFailed);
    }
    
    /**
     * Carries an optional int code; the one-argument constructor leaves it 0.
     */
    static class BadStatusCodeException extends RuntimeException {
        int code;
        BadStatusCodeException(String string) {
            super(string);
        }

        BadStatusCodeException(String string, int code) {
            super(string);
            this.code = code;
        }
    }
    
    /**
     * Writes one part's bytes into the shared file at that part's offset. The file is created if
     * absent. "rw" mode does not truncate, so several parts can write the same file at different
     * offsets. openTemp must succeed before write2Tmp.
     */
    static class NewTempFile {

        private RandomAccessFile fos = null;
        
        /**
         * Throws IOException when the file cannot be opened, so the caller never writes through a
         * null handle.
         */
        void openTemp(long start, String apkPath) throws IOException {
            fos = getRandomAccessFile(apkPath);
            if (fos == null) {
                throw new IOException();
            }
            fos.seek(start);
        }

        private RandomAccessFile getRandomAccessFile(String filePath) {
            RandomAccessFile randomFile = null;
            File f = new File(filePath);
            try {
                f.createNewFile();
                randomFile = new RandomAccessFile(f, "rw");
            } catch (IOException e) {
                LogUtils.e(e);
            }
            return randomFile;
        }
        
        void write2Tmp(byte[] b, int size) throws IOException {
            fos.write(b, 0, size);
        }
        
        /**
         * Safe to call more than once, because the handle is cleared after closing.
         */
        void writeDone() throws IOException {
            if (fos != null) {
                fos.close();
                fos = null;
            }
        }
    }
    
    /**
     * Rotates through the configured download domains to rewrite a URL's scheme and host.
     */
    static class BackUpUrl {
        String[] mData;
        int mCurrentIndex = -1;

        BackUpUrl(Context context) {
            mData = AnzhiDownloadConfig.getDownloadDomains();
        }

        /**
         * Advances round-robin, starting at index 0 on the first call. With 3 domains the order is
         * 0, 1, 2, 0 and so on. With no domain list, the URL is returned unchanged.
         */
        String nextUrl(String downloadUrl) {
            if (mData != null) {
                if (mCurrentIndex < mData.length - 1) {
                    mCurrentIndex++;
                } else {
                    mCurrentIndex = 0;
                }
                String curDomain = mData[mCurrentIndex];
                downloadUrl = replaceDomain(downloadUrl, curDomain);
            }
            return downloadUrl;
        }

        public String getHttpsUrl(String downloadUrl) {
            String httpsDomain = null;
            for (String d : mData) {
                if (d != null && d.startsWith("https://")) {
                    httpsDomain = d;
                    break;
                }
            }
            return httpsDomain != null ? replaceDomain(downloadUrl, httpsDomain) : "";
        }

        String replaceDomain(String sourUrl, String newDomain) {
            if (StringUtils.isEmpty(sourUrl) || StringUtils.isEmpty(newDomain)) {
                return sourUrl;
            }
            // 合法性判断
            if (newDomain.indexOf('.') < 0) {
                return sourUrl;
            }
            // Without "://", indexOf gives -1, so begin becomes 2 and the slash search starts at
            // index 2.
            int begin = sourUrl.indexOf("://") + 3;
            int end = sourUrl.indexOf('/', begin);
            if (begin >= 0 && end >= 0) {
                sourUrl = newDomain + sourUrl.substring(end);
            }
            return sourUrl;
        }
    }
}
