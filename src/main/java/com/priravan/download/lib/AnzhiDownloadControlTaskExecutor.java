/*
 * Runs download control jobs one after another on a single worker, which it registers with
 * ThreadPool when the singleton is first built. execute wraps a Runnable in a CommonTask with an
 * optional aid and callback, passes it to addTask and records the aid in mCacheAid, which
 * isInQueue reads. The aid leaves that list when its task finishes or is cancelled. cancel first
 * drops a matching task that is still queued; only if none is queued does it ask the base class to
 * cancel a running one, picked through CommonTask.match.
 */
package com.priravan.download.lib;

import com.priravan.common.async.BackgroundTask;
import com.priravan.common.async.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 单线程顺序执行下载控制任务,结束时回调
 */
public class AnzhiDownloadControlTaskExecutor extends ThreadPool.Workgroup {

    private static AnzhiDownloadControlTaskExecutor sInstance;

    public static synchronized AnzhiDownloadControlTaskExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new AnzhiDownloadControlTaskExecutor();
        }
        return sInstance;
    }

    public static synchronized void execute(Runnable r) {
        execute(r, 0, null);
    }

    public static synchronized void execute(Runnable r,long aid) {
        execute(r, aid, null);
    }

    public static synchronized void execute(Runnable r, List<Long> list) {
    }

    public static synchronized void execute(Runnable r, AnzhiAsyncCallback cb) {
        execute(r,0,cb);
    }
    public static synchronized void execute(Runnable r, long aid, AnzhiAsyncCallback cb) {
        getInstance().addTask(new CommonTask(r, cb,aid));
        // An aid of 0 marks an untracked task that isInQueue can never report, and the contains
        // check keeps each aid in the list only once.
        if (!getInstance().mCacheAid.contains(aid) && aid != 0) {
            getInstance().mCacheAid.add(aid);
        }
    }

    private AnzhiDownloadControlTaskExecutor() {
        super();
        // Registration happens in the constructor, so the worker group exists as soon as
        // getInstance is first called.
        ThreadPool.registerWorkgroup(this);
    }

    @Override
    public int maxWorkers() {
        // A single worker is what makes the tasks run one at a time, in the order they were
        // queued.
        return 1;
    }

    @Override
    public boolean isTaskShared() {
        return false;
    }

    @Override
    protected boolean enqueueTask(BackgroundTask<?> task) {
        boolean result = false;
        if (task instanceof CommonTask) {
            synchronized (mTaskQueue) {
                result = mTaskQueue.add((CommonTask) task);
            }
        }
        return result;
    }

    @Override
    public BackgroundTask<?> dequeueTask() {
        synchronized (mTaskQueue) {
            return mTaskQueue.poll();
        }
    }

    public static synchronized boolean cancel(Runnable r) {
        return getInstance().cancelInner(r);
    }

    private boolean cancelInner(Runnable r) {
        synchronized (mTaskQueue) {
            // Removing inside the for-each works only because the method returns at once, before
            // the iterator advances again.
            for (CommonTask task : mTaskQueue) {
                if (task.match(r)) {
                    mTaskQueue.remove(task);
                    // mQueueId is passed as an object, so the list removes that aid value rather
                    // than the element at an index.
                    getInstance().mCacheAid.remove(task.mQueueId);
                    return true;
                }
            }

            // Reached only when no queued task matched; the base class looks for a running task
            // whose match accepts r.
            if (cancelExecutingTasks(false, r)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean cancel(long aid) {
        return getInstance().cancelInner(aid);
    }

    private boolean cancelInner(long aid) {
        synchronized (mTaskQueue) {
            for (CommonTask task : mTaskQueue) {
                // Only the first queued task with this aid is removed.
                if (((Long) task.mQueueId).longValue() == aid) {
                    mTaskQueue.remove(task);
                    getInstance().mCacheAid.remove(task.mQueueId);
                    return true;
                }
            }

            if (cancelExecutingTasks(false, aid)) {
                return true;
            }
        }
        return false;
    }

    public static class CommonTask extends BackgroundTask<Void> {
        private Runnable mRunnable;
        private AnzhiAsyncCallback mCb;

        public CommonTask(Runnable r) {
            this(r, null,0);
        }

        public CommonTask(Runnable r, AnzhiAsyncCallback cb, long id) {
            mRunnable = r;
            mCb = cb;
            // 将作为是否在队列中的判定值
            mQueueId = id;
        }

        @Override
        protected Void doInBackground() {
            // Lowers the worker thread's priority before the job runs.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mRunnable.run();
            return null;
        }

        @Override
        protected void onDoneInBackground(Void result) {
            // The aid is cleared before the callback runs, so isInQueue already reports false
            // inside the callback.
            getInstance().mCacheAid.remove(mQueueId);
            if (mCb != null) {
                mCb.onDoneInBackground();
            }
        }

        @Override
        protected boolean match(Object... params) {
            if (params != null && params.length > 0) {
                if (params[0] instanceof Runnable) {
                    // Compared by reference: only the very Runnable that was passed to execute
                    // matches.
                    return params[0] == mRunnable;
                }
                // cancel(long) matches a running task by its aid.
                if (params[0] instanceof Long) {
                    return params[0].equals(mQueueId);
                }
            }
            return false;
        }
    }

    private LinkedList<CommonTask> mTaskQueue = new LinkedList<CommonTask>();

    // The worker removes aids while callers add and read them, so each call takes the list's lock.
    private List<Long> mCacheAid = Collections.synchronizedList(new ArrayList<Long>());

    @Override
    public boolean isInQueue(Object queueId) {
        // Reports queued and running tasks alike, because aids are dropped only on completion or
        // cancel.
        return mCacheAid.contains(queueId);
    }
}
