/*
 * Stand-in for the Galsavan ad SDK's ad settings (not served by any registry): with no ad server
 * there is nothing to send them to.
 */
package com.galsavan.android.ad;

public class AdInfo {

	public void initData(String appId, String adType, String gender, String age, String gps, String effect,
			String allowCall, int reloadInterval, boolean dynamicReload) {
	}
}
