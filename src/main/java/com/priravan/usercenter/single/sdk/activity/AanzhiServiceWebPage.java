/*
 * Supplies the customer-service page to the base web view. getURL appends the interface path and
 * query parameters (service id, app version, app key, channel, hidden header) to the web-login
 * base address, and both JavaScript bridge hooks return null.
 */
package com.priravan.usercenter.single.sdk.activity;

import android.content.Intent;

import com.priravan.usercenter.single.sdk.util.RequestAddressUtil;
import com.priravan.usercenter.single.sdk.util.SysUtils;

public class AanzhiServiceWebPage extends BaseWebViewPage {
	
	private final String INTERFACE = "mweb/customer/index";

	@Override
	public void initIntent(Intent intent) {
		
	}

	@Override
	public String getURL() {
		// serviceId is fixed at 043 and serviceType at 0, while the version and channel are read
		// from the application context on each call.
		return RequestAddressUtil.getWebLogin(this.getApplicationContext())+getInterfaceName()+"?serviceId=043"
				+"&serviceVersion="
				+SysUtils.getVersion(this.getApplicationContext())
				+"&serviceType=0"
				+"&hideHeader=true"
				+"&appkey="
				+getAppkey()
				+"&appchannel="
				+SysUtils.getc(this.getApplicationContext());
	}

	@Override
	public Object getJsCallJavaInterface() {
		return null;
	}

	public String getInterfaceName() {
		return INTERFACE;
	}

	@Override
	public String getJsInterfaceName() {
		return null;
	}

}
