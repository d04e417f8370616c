/*
 * A unit of work run by a ThreadPool worker. A subclass supplies doInBackground and may override
 * the done and cancelled hooks and match. execute moves the status from PENDING to RUNNING and
 * then to FINISHED. cancel only sets the status to CANCELLED. A task cancelled before it runs gets
 * only onCancelledInBackground, and one already running keeps going unless its doInBackground
 * polls shouldCancel.
 */
package com.priravan.common.async;

/**
 * 在ThreadPool的工作线程中执行的任务
 */
public abstract class BackgroundTask<Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED, CANCELLED
    }

    /**
     * Volatile, so a cancel from another thread is seen by the worker polling shouldCancel.
     */
    public volatile Status mStatus = Status.PENDING;

    /**
     * 任务在队列中的标识，各执行器以Long读取
     */
    public Object mQueueId;

    protected abstract Result doInBackground();

    protected void onDoneInBackground(Result result) {
    }

    protected void onCancelledInBackground() {
    }

    /**
     * Returns false by default, so cancelExecutingTasks never cancels a task that does not
     * override this.
     */
    protected boolean match(Object... params) {
        return false;
    }

    public void cancel() {
        mStatus = Status.CANCELLED;
    }

    public boolean shouldCancel() {
        return mStatus == Status.CANCELLED;
    }

    /**
     * 只执行PENDING的任务；已取消的任务只通知取消
     */
    public boolean execute() {
        switch (mStatus) {
            case PENDING:
                mStatus = Status.RUNNING;
                Result result = doInBackground();
                // If cancel ran during doInBackground, the status stays CANCELLED, but
                // onDoneInBackground is still called with the result and execute returns true.
                if (mStatus == Status.RUNNING) {
                    mStatus = Status.FINISHED;
                }
                onDoneInBackground(result);
                return true;
            case CANCELLED:
                onCancelledInBackground();
                return false;
            // RUNNING or FINISHED: a task that already ran is not run again, and execute returns
            // false.
            default:
                return false;
        }
    }
}
