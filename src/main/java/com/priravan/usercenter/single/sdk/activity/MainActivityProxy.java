/*
 * A single Activity that shows PluginPage screens as a stack instead of launching new activities.
 * onCreate loads the first page by class name from the launch intent. startPage creates and
 * attaches a page, runs its onPageCreate, then shows the top page's view, while finishPage and
 * finishAllPage pop pages and finish the Activity when none remain. Stack changes run on the UI
 * thread. Activity results, new intents, key events and back presses go to the top page, and back
 * falls through to ActionBarPage.closeIv.
 */
package com.priravan.usercenter.single.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.priravan.common.util.LogUtils;
import com.priravan.plugin.framework.PluginPage;

import java.util.ArrayList;

/**
 * 宿主启动的Activity，按页面栈显示PluginPage。启动Intent的EXTRA_PAGE为页面类名
 */
public class MainActivityProxy extends Activity {
    public static final String EXTRA_PAGE = "page";

    /**
     * 由宿主（游戏）设置
     */
    public static String sAppKey;
    public static String sAppSecret;
    public static Callback sCallback;

    public interface Callback {
        void onResult(int code, String json);
    }

    /**
     * Page stack with the top page as the last element, changed only inside runOnUiThread
     * callbacks.
     */
    private final ArrayList<PluginPage> mPages = new ArrayList<PluginPage>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // onCreate runs on the UI thread, so startPage runs showNewPage at once and its
            // exceptions land here. A missing extra, an unknown class or a class that can't be
            // made into a page is logged and finishes the Activity.
            startPage((Class<? extends PluginPage>) Class.forName(getIntent().getStringExtra(EXTRA_PAGE)), getIntent());
        } catch (Exception e) {
            LogUtils.e("Cannot show page " + getIntent().getStringExtra(EXTRA_PAGE), e);
            finish();
        }
    }

    public PluginPage getTopPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }

    public void startPage(Class<? extends PluginPage> pageClass, Intent intent) {
        startPage(pageClass, intent, false);
    }

    /**
     * WebView calls its JavaScript interfaces on its own thread, so page changes are run on the UI
     * thread; called there, they take effect at once.
     */
    public void startPage(final Class<? extends PluginPage> pageClass, final Intent intent,
            final boolean finishCurrent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNewPage(pageClass, intent, finishCurrent);
            }
        });
    }

    private void showNewPage(Class<? extends PluginPage> pageClass, Intent intent, boolean finishCurrent) {
        PluginPage current = getTopPage();
        PluginPage page;
        try {
            // Needs a public no-argument constructor; failures are rethrown as
            // IllegalArgumentException.
            page = pageClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(pageClass + " is not a page", e);
        }
        // A null intent becomes an empty one, so pages never get null from getIntent.
        if (intent == null) {
            intent = new Intent();
        }
        // attach comes before onPageCreate because the page's helpers need the proxy and the
        // handler.
        page.attach(this, intent);
        // Added before onPageCreate, so getTopPage already returns the new page during
        // onPageCreate.
        mPages.add(page);
        page.onPageCreate(intent);
        // The previous page is removed only after the new one is built, so finishCurrent replaces
        // it. Example: stack [A, B], starting C with finishCurrent gives [A, C].
        if (finishCurrent && current != null) {
            mPages.remove(current);
        }
        showTopPage();
    }

    public void finishPage(final PluginPage page) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing a page that isn't in the stack changes nothing, and the top page is
                // shown again.
                mPages.remove(page);
                if (mPages.isEmpty()) {
                    finish();
                } else {
                    showTopPage();
                }
            }
        });
    }

    public void finishAllPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPages.clear();
                finish();
            }
        });
    }

    private void showTopPage() {
        PluginPage top = getTopPage();
        // Only ActionBarPage views are shown; for any other page, or while mPageView is null, the
        // previous content stays on screen.
        if (top instanceof ActionBarPage && ((ActionBarPage) top).mPageView != null) {
            setContentView(((ActionBarPage) top).mPageView);
            getWindow().setSoftInputMode(((ActionBarPage) top).getSoftInputMode());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getTopPage() != null) {
            // Results go to the top page, whichever page started the request.
            getTopPage().onPageResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getTopPage() != null) {
            getTopPage().onPageNewIntent(intent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        PluginPage top = getTopPage();
        // The top page's onKeyUp gets the first chance; if it doesn't handle the key, back closes
        // an ActionBarPage and any other key goes to Activity.
        if (top != null && top.onKeyUp(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && top instanceof ActionBarPage) {
            return ((ActionBarPage) top).closeIv();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // With an ActionBarPage on top, back pops that page instead of finishing at once; the
        // Activity finishes when finishPage removes the last page.
        if (getTopPage() instanceof ActionBarPage) {
            ((ActionBarPage) getTopPage()).closeIv();
        } else {
            super.onBackPressed();
        }
    }

    public void showToastSafe(String msg) {
        showToastSafe(msg, Toast.LENGTH_SHORT);
    }

    public void showToastSafe(final String msg, final int duration) {
        // Runs on the UI thread, so any thread may call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivityProxy.this, msg, duration).show();
            }
        });
    }
}
