/*
 * Stand-in for the Galsavan ad SDK's listener interface (not served by any registry).
 */
package com.galsavan.android.ad;

public interface AdListener {
	void onCloseInterstitialAd();

	void onFailedToReceiveAd(boolean state);

	void onReceiveAd();
}
