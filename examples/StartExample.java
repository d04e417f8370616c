/*
 * Stands in for the host app. It fills MainActivityProxy's static app key, app secret and result
 * callback, launches the proxy with the page class named by the page system property, and runs the
 * main looper until it is idle. It then prints the top page's class, its title and, for web pages,
 * the URL the WebView was last asked to load. Last, it draws the window's decor view into a bitmap
 * and writes it as target/start-<page class>.png.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.priravan.plugin.framework.PluginPage;
import com.priravan.usercenter.single.sdk.activity.ActionBarPage;
import com.priravan.usercenter.single.sdk.activity.BaseWebViewPage;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part. It sets the app key, app secret and the game's callback, starts
 * MainActivityProxy with the page named by -Dpage (LoginPage by default), draws the window into
 * target/start-PAGE.png and prints the page's title.
 * mvn -q test -Dtest=StartExample -Dpage=AanzhiServiceWebPage -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        String page = System.getProperty("page", "LoginPage");
        // A name without a dot is taken as a class in the SDK activity package: "LoginPage"
        // becomes com.priravan.usercenter.single.sdk.activity.LoginPage, while a dotted name is
        // used as a full class name.
        if (!page.contains(".")) {
            page = "com.priravan.usercenter.single.sdk.activity." + page;
        }
        // The static fields are set before the activity is built, so they are in place when it is
        // created.
        MainActivityProxy.sAppKey = "example-appkey";
        MainActivityProxy.sAppSecret = "example-secret-24-chars!";
        MainActivityProxy.sCallback = new MainActivityProxy.Callback() {
            @Override
            public void onResult(int code, String json) {
                System.out.println("game callback: " + code + " " + json);
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityProxy.class)
                .putExtra(MainActivityProxy.EXTRA_PAGE, page);
        MainActivityProxy proxy = Robolectric.buildActivity(MainActivityProxy.class, intent).setup().visible().get();
        // Runs the tasks posted to the main looper during setup, so the page and views read below
        // reflect them.
        ShadowLooper.idleMainLooper();

        PluginPage top = proxy.getTopPage();
        // Only ActionBarPage exposes a title here. For other pages it is null, and the activity
        // title is printed instead.
        String title = top instanceof ActionBarPage ? ((ActionBarPage) top).getTitle() : null;
        System.out.println("page: " + top.getClass().getSimpleName());
        System.out.println("title: " + (title != null ? title : proxy.getTitle()));
        if (top instanceof BaseWebViewPage) {
            // getLastLoadedUrl comes from Robolectric's WebView shadow and is null if no load was
            // requested.
            System.out.println("web page asked to load: "
                    + shadowOf(((BaseWebViewPage) top).getWebView()).getLastLoadedUrl());
        }
        View root = proxy.getWindow().getDecorView();
        // The size is the decor view's layout after setup().visible(). Bitmap.createBitmap throws
        // IllegalArgumentException if either dimension is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target folder does not exist.
        File png = new File("target/start-" + top.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
