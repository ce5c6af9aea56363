/*
 * Shows an ad's 3D content in a full-screen, transparent dialog with no title bar. The constructor
 * sets up the window and creates a loader with a handler. Each message the loader posts to that
 * handler runs loadContentsView, which builds the layout, attaches the 3D view, passes it the ad
 * and app identifiers and opens the ad link. When the content reports on3DViewClosed, the listener
 * posts message 0 to close_3d_view, which empties the layout and dismisses the dialog.
 */
package com.galsavan.android.ad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.trid.tridad.OnNotifyListener;
import com.trid.tridad.TriDContentsView;
import com.trid.tridad.TriDLoader;

public class Ad3dview extends Dialog {

	WebView adWebView;
	RelativeLayout TotalLayout;
	RelativeLayout.LayoutParams webViewparams;
	private TriDLoader loader;
	TriDContentsView view_3d;
	private AdData adData ;
	private AdCommon  adCommon;
	
	Ad3dview(Context context, AdData add, AdCommon com) {
		super(context);

		adData = add;
		adCommon = com;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		
		// Created without a Looper argument, so it binds to the constructing thread's Looper and
		// loadContentsView runs on that thread; the message contents are ignored.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {

				loadContentsView();
				
			}
		};
		loader = new TriDLoader(this.getContext().getApplicationContext(), handler , "1111", 0);
		
	}

	
	private void loadContentsView() {

		
		OnNotifyListener callbackListener = new OnNotifyListener(){

			@Override
			public int onNotify(String msgType, String msg) {
				if(msgType.equals("on3DViewClosed")){
					// Posting instead of dismissing here moves the teardown onto the thread
					// close_3d_view was bound to when the dialog was built.
					close_3d_view.sendEmptyMessage(0);
				}

				return 0;
			}
			
		};
		
			
		TotalLayout = new RelativeLayout(this.getContext().getApplicationContext());
		RelativeLayout.LayoutParams Totalparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		TotalLayout.setLayoutParams(Totalparams);
		TotalLayout.setBackgroundColor(Color.TRANSPARENT);
		
		view_3d = new TriDContentsView(this.getContext(), null, null, null, callbackListener, loader.getEnginePath(),false, loader.isLocalEngine());
		view_3d.setBackgroundColor(Color.TRANSPARENT);
		
					
		try{
			
			TotalLayout.addView(view_3d);
			
			// The view is attached and set as content before the notify calls and goToApp, which
			// read the ad id and link from adData and the codes from adCommon.
			Ad3dview.this.setContentView(TotalLayout);
			
			
			view_3d.notify("setLogTrackerUrl","http://logtracker.galsavan.co.kr:13000/log3d?");
			view_3d.notify("setAdCd",adData.getId());
			view_3d.notify("setAppCode",adCommon.getAppCode());
			view_3d.notify("setScode",adCommon.getScode());
			view_3d.notify("setContentsOption", "showCloseButton");
			
			view_3d.goToApp(adData.getLink(),null);
			
		
		} catch(Exception e){
							
		}

	}
	
	

	private Handler close_3d_view = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		
			switch (msg.what) {
			case 0:
				try {					
					TotalLayout.removeAllViews();
					Ad3dview.this.dismiss();
				} catch (Exception e) {
				}
				break;
			}
		};
	};
	
}
