/*
 * Runs BackgroundTasks on daemon threads grouped by Workgroup. A group accepts tasks only after
 * registerWorkgroup, and each subclass owns its queue through enqueueTask and dequeueTask. addTask
 * queues the task and starts a new worker only while the group's worker count is below maxWorkers.
 * Each worker dequeues and executes tasks until the queue is empty, then exits. While a task runs,
 * it is listed in mExecutingTasks so cancelExecutingTasks can flag it.
 */
package com.priravan.common.async;

import com.priravan.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 按工作组执行后台任务，每组最多同时运行maxWorkers()个工作线程
 */
public class ThreadPool {
    /**
     * The registry of groups, guarded by its own monitor. contains and add compare groups with
     * equals.
     */
    private static final List<Workgroup> sWorkgroups = new ArrayList<Workgroup>();

    public static void registerWorkgroup(Workgroup group) {
        synchronized (sWorkgroups) {
            // Registering the same group twice leaves a single entry.
            if (!sWorkgroups.contains(group)) {
                sWorkgroups.add(group);
            }
        }
    }

    private static boolean isRegistered(Workgroup group) {
        synchronized (sWorkgroups) {
            return sWorkgroups.contains(group);
        }
    }

    public abstract static class Workgroup {
        /**
         * Tasks a worker has taken and not yet finished, guarded by this list's monitor.
         */
        private final List<BackgroundTask<?>> mExecutingTasks = new ArrayList<BackgroundTask<?>>();
        private final Object mWorkerLock = new Object();
        /**
         * The number of live workers, read and changed only under mWorkerLock. addTask raises it
         * before starting a thread, and a worker lowers it when it finds the queue empty.
         */
        private int mWorkers = 0;

        public abstract int maxWorkers();

        public abstract boolean isTaskShared();

        protected abstract boolean enqueueTask(BackgroundTask<?> task);

        /**
         * Null means the queue is empty, which ends the calling worker. It is called while
         * mWorkerLock is held.
         */
        public abstract BackgroundTask<?> dequeueTask();

        public abstract boolean isInQueue(Object queueId);

        public boolean addTask(BackgroundTask<?> task) {
            if (!isRegistered(this) || !enqueueTask(task)) {
                LogUtils.w("Task not accepted: " + task);
                return false;
            }
            synchronized (mWorkerLock) {
                // At the limit, the task is left in the queue for a running worker. With
                // maxWorkers 2, a third addTask only enqueues, and one of the two workers picks
                // the task up after its current task.
                if (mWorkers >= maxWorkers()) {
                    return true;
                }
                mWorkers++;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, getClass().getSimpleName() + "-worker");
            // Daemon, so idle or busy workers do not keep the process from exiting.
            worker.setDaemon(true);
            worker.start();
            return true;
        }

        private void work() {
            while (true) {
                BackgroundTask<?> task;
                // 取任务与退出在同一把锁内，addTask不会漏掉刚入队的任务
                synchronized (mWorkerLock) {
                    task = dequeueTask();
                    if (task == null) {
                        mWorkers--;
                        return;
                    }
                    // The task is listed as executing before mWorkerLock is released, so it is
                    // never out of both the queue and the list.
                    synchronized (mExecutingTasks) {
                        mExecutingTasks.add(task);
                    }
                }
                try {
                    task.execute();
                } catch (Throwable e) {
                    LogUtils.e("Task failed: " + task, e);
                } finally {
                    synchronized (mExecutingTasks) {
                        mExecutingTasks.remove(task);
                    }
                }
            }
        }

        /**
         * 取消本组正在执行且match(params)为true的任务：greedyMatch时取消全部，否则只取消第一个
         */
        public boolean cancelExecutingTasks(boolean greedyMatch, Object... params) {
            boolean cancelled = false;
            synchronized (mExecutingTasks) {
                for (BackgroundTask<?> task : mExecutingTasks) {
                    if (task.match(params)) {
                        // This only flags the task. A running task stops early only if its
                        // doInBackground checks shouldCancel.
                        task.cancel();
                        cancelled = true;
                        if (!greedyMatch) {
                            break;
                        }
                    }
                }
            }
            return cancelled;
        }
    }
}
