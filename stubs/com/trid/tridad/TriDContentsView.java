/*
 * Stand-in for the TriD 3D ad SDK's content view (not served by any registry): an empty view that
 * renders nothing and takes the ad's settings without acting on them.
 */
package com.trid.tridad;

import android.content.Context;
import android.view.View;

public class TriDContentsView extends View {

	public TriDContentsView(Context context, String a, String b, String c, OnNotifyListener listener,
			String enginePath, boolean debug, boolean localEngine) {
		super(context);
	}

	public void notify(String msgType, String msg) {
	}

	public void goToApp(String link, String params) {
	}
}
