/*
 * Builds a banner ad view when the manager is constructed and inserts it into the activity's ad
 * container, after sizing the container from the screen. The manager registers itself as the
 * view's listener, so the ad callbacks arrive here and only the failure callback acts, by logging.
 */
package com.pellator.lifelogger;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galsavan.android.ad.AdInfo;
import com.galsavan.android.ad.AdListener;
import com.galsavan.android.ad.AdView;

/**
 * Puts a Galsavan banner into the activity's adContainer and logs when no ad is received.
 */
public class AdManager implements AdListener{
	
	private static final int GALSAVAN = 0;
	public static final String galsavanId_amarket = "YOUR_GALSAVAN_APP_ID";
	/**
	 * Indexed by the network constants. The GALSAVAN entry is cleared as soon as its view is created.
	 */
	public boolean[] attempts = {true};
	private AdView galsavan = null;
	private Activity activity;
	private RelativeLayout layout;
	
	public AdManager(Activity ac) {
		this.activity = ac;
		try {
			layout = (RelativeLayout) ac.findViewById(R.id.adContainer);
			ViewGroup.LayoutParams p = layout.getLayoutParams();
			// The container height is a tenth of the longer screen side: on a 480x800 screen in
			// either orientation h becomes 800 and the container is 80 px tall. Any exception
			// here, including a missing container or layout params, is logged as a warning and no
			// ad is added.
			int h = ac.getResources().getDisplayMetrics().heightPixels;
			int w = ac.getResources().getDisplayMetrics().widthPixels;
			if (h <= w) h = w;
			p.height = h / 10;
			layout.setLayoutParams(p);
			
			View adView = loadGalsavan(ac);
			layout.addView(adView);
		} catch (Exception e) {
			Log.w("LifeLogger", "[AD Manager] " + e.toString());
		}
	}
	
	public void destroy() {

	}
	
	/**
	 * Each call replaces galsavan with a new view registered to this manager; the caller must add
	 * the returned view to a layout.
	 */
	public AdView loadGalsavan(Activity activity) {
		attempts[GALSAVAN] = false;
		String galsavanId = galsavanId_amarket;
		AdInfo ads_info = new AdInfo();
		ads_info.initData(galsavanId, "cpc", "all", "all", "off", "bottom_slide", "no", 90, true);
		galsavan = new AdView(activity);
		galsavan.setAdListener(this);
		return galsavan;
	}
		
	/////////////////////////////////////////////////////
	// Ad Listener
	/////////////////////////////////////////////////////
	@Override
	public void onCloseInterstitialAd() {}
	
	@Override
	public void onFailedToReceiveAd(boolean state) {
		Log.w("LifeLogger", "[Galsavan failed]" + state);
	}

	@Override
	public void onReceiveAd() {}
}
