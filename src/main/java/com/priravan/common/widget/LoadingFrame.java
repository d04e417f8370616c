/*
 * A FrameLayout that first shows a centred ProgressBar and then calls load with it on the calling
 * thread. If load returns true, createLoadedView's view replaces the progress bar and fills the
 * frame. If it returns false, the progress bar stays.
 */
package com.priravan.common.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 先显示加载中，load返回true后显示createLoadedView的内容
 */
public abstract class LoadingFrame extends FrameLayout {

    public LoadingFrame(Context context) {
        super(context);
    }

    public abstract boolean load(View loadingView);

    public abstract View createLoadedView();

    /**
     * 用本View的Context加载布局，createLoadedView中可直接调用
     */
    public View inflate(int layoutId) {
        // With a null root, the inflater does not apply the layout file's root layout parameters.
        // The parameters set in show replace them.
        return LayoutInflater.from(getContext()).inflate(layoutId, null);
    }

    public void show() {
        // Clearing first lets show be called again without stacking views.
        removeAllViews();
        ProgressBar loadingView = new ProgressBar(getContext());
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (load(loadingView)) {
            View loaded = createLoadedView();
            removeAllViews();
            addView(loaded, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
