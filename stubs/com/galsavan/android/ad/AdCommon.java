/*
 * Stand-in for the Galsavan ad SDK's shared settings (not served by any registry).
 */
package com.galsavan.android.ad;

public class AdCommon {
	private String appCode;
	private String scode;

	public String getAppCode() {
		return appCode;
	}

	public String getScode() {
		return scode;
	}
}
