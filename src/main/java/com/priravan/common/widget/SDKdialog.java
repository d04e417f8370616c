/*
 * A dialog on the page's activity with the window title turned off. It draws its own title text,
 * at 18 sp with pixel padding, above the given content view.
 */
package com.priravan.common.widget;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravan.plugin.framework.PluginPage;

/**
 * 带标题的对话框，内容为传入的View
 */
public class SDKdialog extends Dialog {

    public SDKdialog(PluginPage page, String title, View contentView, boolean cancelable) {
        super(page.getActivity());
        // Window features must be requested before setContentView, which adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        LinearLayout root = new LinearLayout(page.getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(page.getActivity());
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setPadding(24, 24, 24, 12);
        root.addView(titleView);
        // The content view must not already have a parent, or addView throws
        // IllegalStateException.
        root.addView(contentView);
        setContentView(root);
    }
}
