/*
 * Stand-in for the Galsavan ad SDK's banner view, which no registry serves: a plain grey strip
 * labelled "AD" where the banner goes. It reaches no ad server and never calls its listener.
 */
package com.galsavan.android.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
}
