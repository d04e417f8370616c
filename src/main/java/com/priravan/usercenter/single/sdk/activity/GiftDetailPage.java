/*
 * Shows a gift's name above its content, read from the GiftbagInfo parcelable in the page intent,
 * while ActionBarPage adds the bar and title.
 */
package com.priravan.usercenter.single.sdk.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravan.usercenter.single.sdk.item.GiftbagInfo;
import com.priravan.usercenter.single.sdk.util.DrawableUtil;

/**
 * 礼包详情页，显示Intent中GIFTINFO的礼包
 */
public class GiftDetailPage extends ActionBarPage {

    @Override
    public String getTitle() {
        return "礼包详情";
    }

    @Override
    public View getContentView() {
        // Without a GIFTINFO extra, gift is null and both text views stay empty.
        GiftbagInfo gift = getIntent().getParcelableExtra("GIFTINFO");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels, not dp.
        layout.setPadding(48, 48, 48, 48);
        TextView name = new TextView(getActivity());
        DrawableUtil.setTextStyle_4(name);
        TextView content = new TextView(getActivity());
        DrawableUtil.setTextStyle_1(content);
        if (gift != null) {
            name.setText(gift.getName());
            content.setText(gift.getContent());
        }
        layout.addView(name);
        layout.addView(content);
        return layout;
    }
}
