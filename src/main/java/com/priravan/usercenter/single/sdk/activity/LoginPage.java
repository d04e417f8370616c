/*
 * Offers two login buttons. Each starts OpenLoginPage on top of this page with a copy of this
 * page's intent plus the chosen login type, so extras given to this page reach the next one.
 */
package com.priravan.usercenter.single.sdk.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priravan.usercenter.single.sdk.util.DrawableUtil;

/**
 * 登录页：选择QQ或微博登录
 */
public class LoginPage extends ActionBarPage {

    @Override
    public String getTitle() {
        return "登录";
    }

    @Override
    public View getContentView() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(createLoginButton("QQ登录", OpenLoginPage.LOGIN_QQ));
        layout.addView(createLoginButton("微博登录", OpenLoginPage.LOGIN_WEIBO));
        return layout;
    }

    private Button createLoginButton(String text, final int loginType) {
        Button button = new Button(getActivity());
        button.setText(text);
        // Only LOGIN_QQ gets the blue style; any other type is styled red.
        if (loginType == OpenLoginPage.LOGIN_QQ) {
            DrawableUtil.setBtn_Blue(button, this);
        } else {
            DrawableUtil.setBtn_Red(button, this);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying the intent adds the login type without changing this page's own intent.
                Intent intent = new Intent(getIntent());
                intent.putExtra(OpenLoginPage.LOGIN_TYPE, loginType);
                // false keeps this page on the stack, so closing OpenLoginPage returns here.
                startPage(OpenLoginPage.class, intent, false);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margin is in raw pixels.
        params.bottomMargin = 24;
        button.setLayoutParams(params);
        return button;
    }
}
