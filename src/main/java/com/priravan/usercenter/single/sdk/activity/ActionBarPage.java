/*
 * Builds a vertical page in onPageCreate, with a 48dp title bar above the subclass's content view,
 * and stores it in mPageView for MainActivityProxy to show with setContentView. Subclasses supply
 * getContentView and may override getTitle. Tapping the close text, or the back key or back press
 * handled in the proxy, ends in closeIv, which removes this page from the proxy's stack.
 */
package com.priravan.usercenter.single.sdk.activity;

import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravan.plugin.framework.PluginPage;
import com.priravan.usercenter.single.sdk.util.DrawableUtil;

/**
 * 带标题栏和关闭按钮的页面
 */
public abstract class ActionBarPage extends PluginPage implements View.OnClickListener {
    /**
     * Visible within the package, so MainActivityProxy can read it; it is null until onPageCreate
     * ends, and while it is null the proxy shows nothing for this page.
     */
    View mPageView;
    private TextView mTitleView;
    private TextView mCloseView;

    public abstract View getContentView();

    public String getTitle() {
        return null;
    }

    @Override
    public void onPageCreate(Intent intent) {
        super.onPageCreate(intent);
        // 48dp converted to pixels for the screen density; a quarter of it becomes the bar's side
        // padding.
        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getActivity().getResources().getDisplayMetrics());
        LinearLayout bar = new LinearLayout(getActivity());
        bar.setBackgroundColor(DrawableUtil.colorBlue);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(barHeight / 4, 0, barHeight / 4, 0);
        mTitleView = new TextView(getActivity());
        DrawableUtil.setTextStyle_5(mTitleView);
        // Width 0 with weight 1 lets the title take all the space the close text leaves, which
        // keeps the close text at the right end.
        bar.addView(mTitleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mCloseView = new TextView(getActivity());
        mCloseView.setText("关闭");
        DrawableUtil.setTextStyle_3(mCloseView);
        mCloseView.setOnClickListener(this);
        bar.addView(mCloseView);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(DrawableUtil.colorWhite);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight));
        // getContentView is called here once, after attach, so subclasses can read getIntent
        // inside it; height 0 with weight 1 makes the content fill the space below the bar.
        root.addView(getContentView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Uses the Activity title when the subclass gives none; getTitle is called twice on this
        // line.
        setActionBarTitle(getTitle() != null ? getTitle() : String.valueOf(getActivity().getTitle()));
        mPageView = root;
    }

    public void setActionBarTitle(String title) {
        mTitleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseView) {
            closeIv();
        }
    }

    /**
     * 关闭当前页面
     */
    public boolean closeIv() {
        // finishPage does the removal on the UI thread; always returning true lets key handlers
        // report the event as used.
        getMainActivityProxy().finishPage(this);
        return true;
    }

    /**
     * MainActivityProxy applies this to the window each time this page comes to the top; resize
     * lets the content shrink for the keyboard.
     */
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    public String getAppkey() {
        return MainActivityProxy.sAppKey;
    }
}
