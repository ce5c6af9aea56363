/*
 * A dialog without a title bar whose Update button opens this package's details link in the store
 * and then dismisses itself.
 */
package com.pellator.lifelogger;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

/**
 * Tells that a newer version is published. Update opens this package's store page; Close
 * dismisses.
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {

	public UpdateDialog(Context context) {
		super(context);
		// requestWindowFeature has to come before setContentView, because Android refuses a window
		// feature once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_update);
		findViewById(R.id.btn_update).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_update:
			Context context = getContext();
			// The package name is appended as the id, so the link always points to this app's
			// page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			context.startActivity(intent);
			dismiss();
			break;
		case R.id.btn_close:
			dismiss();
			break;
		}
	}
}
