/*
 * Runs app download tasks one at a time on a single worker registered with ThreadPool, and tracks
 * each task from the queue to the running list. enqueueTask accepts only
 * AnzhiMutiThreadDownloadTask. dequeueTask moves each polled task into mRunningTaskQueue, and
 * releaseUnusedTask later force-releases and drops running entries that are cancelled or finished.
 * Both lists are guarded by the mTaskQueue lock, which cancel, pruning and isInQueue all take, so
 * an app id is looked up in both lists as one consistent view.
 */
package com.priravan.download.lib;

import com.priravan.common.async.BackgroundTask;
import com.priravan.common.async.ThreadPool;
import com.priravan.common.util.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class AnzhiDownloadTaskExecutor extends ThreadPool.Workgroup {
    private static AnzhiDownloadTaskExecutor sInstance;

    public static synchronized AnzhiDownloadTaskExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new AnzhiDownloadTaskExecutor();
        }
        return sInstance;
    }

    public static synchronized void execute(
            AnzhiMutiThreadDownloadTask aTask) {
        // Cancelled and finished tasks are pruned from the running list here, after each new task
        // is added, and in isInQueue.
        getInstance().addTask(aTask);
        getInstance().releaseUnusedTask();
    }

    public static synchronized boolean cancel(long appId) {
        return getInstance().cancelInner(appId);
    }

    /**
     * Removes every queued task for appId and then cancels at most one running task for it; the
     * result is true if either happened.
     */
    private boolean cancelInner(long appId) {
        synchronized (mTaskQueue) {
            boolean result = false;

            Iterator<AnzhiMutiThreadDownloadTask> iterator = mTaskQueue
                    .iterator();
            while (iterator.hasNext()) {
                AnzhiMutiThreadDownloadTask task = iterator.next();
                // After each removal the iterator is rebuilt from the head, so the list is never
                // changed under a live iterator. For example, queue [5, 7, 5] with appId 5 removes
                // the first 5, rescans, skips 7, removes the second 5 and ends as [7].
                if (task.getAppId() == appId) {
                    mTaskQueue.remove(task);
                    LogUtils.e("remove task from TaskQueue");
                    iterator = mTaskQueue
                            .iterator();
                    result = true;
                }
            }

            // greedyMatch is passed as true, but the override below does not read it.
            if (cancelExecutingTasks(true, appId)) {
                result = true;
            }

            return result;
        }
    }

    private AnzhiDownloadTaskExecutor() {
        ThreadPool.registerWorkgroup(this);
    }

    @Override
    public int maxWorkers() {
        return 1;
    }

    @Override
    public boolean isTaskShared() {
        return false;
    }

    @Override
    protected boolean enqueueTask(BackgroundTask<?> task) {
        // Other task types are refused with false, so they never reach the queue.
        if (!(task instanceof AnzhiMutiThreadDownloadTask)) {
            return false;
        }
        synchronized (mTaskQueue) {
            return mTaskQueue.add((AnzhiMutiThreadDownloadTask) task);
        }
    }

    @Override
    public BackgroundTask<?> dequeueTask() {
        synchronized (mTaskQueue) {
            AnzhiMutiThreadDownloadTask task = mTaskQueue.poll();
            // 加入正在执行的任务列表
            if (task != null) {
                // The task is moved under the same lock, so it is never in neither list, and
                // isInQueue keeps seeing it.
                mRunningTaskQueue.add(task);
            }
            return task;
        }
    }

    @Override
    public boolean cancelExecutingTasks(boolean greedyMatch,
            Object... matchParams) {
        synchronized (mTaskQueue) {
            boolean res = false;

            Iterator<AnzhiMutiThreadDownloadTask> iterator = mRunningTaskQueue
                    .iterator();
            while (iterator.hasNext()) {
                AnzhiMutiThreadDownloadTask task = iterator.next();
                // match gets the app id passed to cancel. The matching task is cancelled and
                // dropped from the running list without forceRelease, and the loop stops at once,
                // so the iterator is not used after the removal.
                if (task.match(matchParams)) {
                    task.cancel();
                    // 丢弃
                    mRunningTaskQueue.remove(task);
                    res = true;
                    break;
                }
            }
            return res;
        }
    }

    private void releaseUnusedTask() {
        synchronized (mTaskQueue) {
            Iterator<AnzhiMutiThreadDownloadTask> iterator = mRunningTaskQueue
                    .iterator();
            while (iterator.hasNext()) {
                AnzhiMutiThreadDownloadTask task = iterator.next();
                // An ended task stays in the running list until this check sees CANCELLED or
                // FINISHED; forceRelease is called only here.
                if (task.mStatus == BackgroundTask.Status.CANCELLED
                        || task.mStatus == BackgroundTask.Status.FINISHED) {
                    task.forceRelease();
                    mRunningTaskQueue.remove(task);
                    // Restarting from the head after each removal avoids using an iterator whose
                    // list has changed.
                    iterator = mRunningTaskQueue
                            .iterator();
                }
            }
        }
    }

    private LinkedList<AnzhiMutiThreadDownloadTask> mTaskQueue = new LinkedList<AnzhiMutiThreadDownloadTask>();
    /**
     * Tasks the worker has taken; an entry stays until it is cancelled here or pruned by
     * releaseUnusedTask.
     */
    private LinkedList<AnzhiMutiThreadDownloadTask> mRunningTaskQueue = new LinkedList<AnzhiMutiThreadDownloadTask>();

    @Override
    public boolean isInQueue(Object id) {
        // Reads both lists under the lock that guards them, as the worker changes them. A download
        // that has ended is pruned first, so it is no longer reported.
        synchronized (mTaskQueue) {
            releaseUnusedTask();
            if (mRunningTaskQueue != null) {
                Iterator<AnzhiMutiThreadDownloadTask> iterator = mRunningTaskQueue
                        .iterator();
                while (iterator.hasNext()) {
                    AnzhiMutiThreadDownloadTask task = iterator.next();
                    // Only a Long id can match; any other type makes isInQueue return false.
                    if (id instanceof Long && task.getAppId() == ((Long) id)) {
                        return true;
                    }
                }
            }

            if (mTaskQueue != null) {
                Iterator<AnzhiMutiThreadDownloadTask> iterator = mTaskQueue.iterator();
                while (iterator.hasNext()) {
                    AnzhiMutiThreadDownloadTask task = iterator.next();
                    if (id instanceof Long && task.getAppId() == ((Long) id)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
