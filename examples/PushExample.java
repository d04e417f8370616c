/*
 * Starts the stub PushServer with the events in examples/push-data.json and publishes its address
 * in the push.server system property. It stores a user with a session id and user id in
 * DataControl, then builds an AnzhiPush for the user-center platform, initialises its unique flag
 * and starts it. The listener prints each push it is asked to show and releases the latch on the
 * first one. After at most 15 seconds, the test prints the events the server recorded and stops
 * it.
 */
import com.priravan.sdk.push.AnzhiPush;
import com.priravan.stubs.PushServer;
import com.priravan.usercenter.single.sdk.control.DataControl;
import com.priravan.usercenter.single.sdk.item.UserInfo;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The push SDK: starts the stub push server with examples/push-data.json, points push.server at
 * it, logs a user in, starts the push and prints what the listener shows.
 * mvn -q test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void push() throws Exception {
        PushServer server = new PushServer(0, new File("examples/push-data.json"));
        // The property is set before AnzhiPush is constructed or started.
        System.setProperty("push.server", server.address());
        Context context = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.setSid("example-session");
        user.setPid("example-user");
        // The user is stored before the push is started.
        DataControl.getInstance(context).setUserInfo(user);

        AnzhiPush push = new AnzhiPush("", "", "imei", "imsi", "mac", 35, "phone", 1, "rom", "1080x1920", "simsn",
                context.getPackageName(), AnzhiPush.PUSH_PLATFORM_USERCENTER);
        push.initUniqueFlag(context);
        final CountDownLatch shown = new CountDownLatch(1);
        push.setShowPushListener(new AnzhiPush.OnShowPushListener() {
            @Override
            public void onShowPush(int pid, String data) {
                System.out.println("listener shows push " + pid + ": " + data);
                shown.countDown();
            }
        });
        push.start(null, context);
        // The result of await is ignored, so after 15 seconds the test prints the server events
        // whether or not a push was shown.
        shown.await(15, TimeUnit.SECONDS);
        System.out.println("push server saw: " + server.events);
        server.stop();
    }
}
