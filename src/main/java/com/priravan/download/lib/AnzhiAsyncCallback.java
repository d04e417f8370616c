/*
 * A callback run on the worker thread when a background task ends.
 */
package com.priravan.download.lib;

/**
 * 后台任务结束时在工作线程中回调
 */
public interface AnzhiAsyncCallback {
    void onDoneInBackground();
}
