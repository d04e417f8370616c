/*
 * Opens the customer-service web page through MainActivityProxy and checks the exact address its
 * WebView loads: the usercenter.server property, the customer path and its fixed query, with
 * appkey taken from sAppKey.
 */
package com.priravan.usercenter.single.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void serviceWebPageLoadsCustomerServiceAddress() {
        // Both values are set before setup(), since the expected address already carries them.
        System.setProperty("usercenter.server", "http://127.0.0.1:9");
        MainActivityProxy.sAppKey = "key-1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityProxy.class)
                .putExtra(MainActivityProxy.EXTRA_PAGE, AanzhiServiceWebPage.class.getName());
        MainActivityProxy proxy = Robolectric.buildActivity(MainActivityProxy.class, intent).setup().get();

        AanzhiServiceWebPage page = (AanzhiServiceWebPage) proxy.getTopPage();
        assertEquals("http://127.0.0.1:9/mweb/customer/index?serviceId=043&serviceVersion=3.7.3.4&serviceType=0"
                + "&hideHeader=true&appkey=key-1&appchannel=000000000000000000000000000000000000000",
                shadowOf(page.getWebView()).getLastLoadedUrl());
    }
}
