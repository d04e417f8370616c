/*
 * Exposes the plugin build's version code in a mutable static field.
 */
package com.priravan.usercenter.single.sdk.util;

import com.priravan.usercenter.single.plugin.BuildConfig;

public class AzSDKParameter {
    public static int sPluginVersionCode = BuildConfig.VERSION_CODE;
}
