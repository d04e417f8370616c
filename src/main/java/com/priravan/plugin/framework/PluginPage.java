/*
 * Base class for screens shown inside MainActivityProxy instead of as separate activities. attach
 * must run first: it stores the hosting proxy and intent and builds a Handler on the main looper.
 * Most helpers here forward to that proxy or handler, so calling them before attach fails on a
 * null field. Subclasses override the empty on* hooks; the proxy calls them, and onHandleMessage
 * runs for messages sent through this page's handler.
 */
package com.priravan.plugin.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;

/**
 * 由MainActivityProxy承载显示的页面
 */
public abstract class PluginPage {
    private MainActivityProxy mProxy;
    private Intent mIntent;
    private Handler mHandler;

    /**
     * MainActivityProxy在onPageCreate之前调用
     */
    public void attach(MainActivityProxy proxy, Intent intent) {
        mProxy = proxy;
        mIntent = intent;
        // Bound to the main looper, so posted runnables and onHandleMessage run on the UI thread
        // whichever thread calls post or sendMessage.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandleMessage(msg);
            }
        };
    }

    public Activity getActivity() {
        return mProxy;
    }

    public MainActivityProxy getMainActivityProxy() {
        return mProxy;
    }

    public Context getApplicationContext() {
        return mProxy.getApplicationContext();
    }

    public Intent getIntent() {
        return mIntent;
    }

    public String getString(int resId) {
        return mProxy.getString(resId);
    }

    public Drawable getDrawable(int resId) {
        return mProxy.getDrawable(resId);
    }

    public View inflate(int layoutId) {
        // Inflated with no parent, so layout params on the layout file's root element are not
        // applied.
        return LayoutInflater.from(mProxy).inflate(layoutId, null);
    }

    public boolean post(Runnable r) {
        return mHandler.post(r);
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public void sendMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    /**
     * obtainMessage takes a pooled Message carrying what and obj, and onHandleMessage receives it
     * on the main thread.
     */
    public void sendMessage(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    public void showToastSafe(String msg) {
        mProxy.showToastSafe(msg);
    }

    public void startPage(Class<? extends PluginPage> page, Intent intent, boolean finishCurrent) {
        mProxy.startPage(page, intent, finishCurrent);
    }

    public void finishAllPage() {
        mProxy.finishAllPage();
    }

    public void onPageCreate(Intent intent) {
    }

    public void onPageResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPageNewIntent(Intent intent) {
    }

    public void onHandleMessage(Message msg) {
    }

    /**
     * Returning true tells MainActivityProxy the key is handled, which skips its own back
     * handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
