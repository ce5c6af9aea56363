package com.pellator.lifelogger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the maker's list of apps in the store that Settings.PACKAGE_TYPE was built for. The
 * Android Market is reached through a market: link; the other stores need their own client app.
 */
public class MarketInterlocker {
	private Context context;

	public MarketInterlocker(Context context) {
		this.context = context;
	}

	/**
	 * Whether the store's client is installed; when it is not and showMessage is set, says so in a
	 * toast.
	 */
	public boolean isExistMarketClient(boolean showMessage) {
		switch (Settings.PACKAGE_TYPE) {
		case Settings.TSTORE_AD:
			return checkClient("com.skt.skaf.A000Z00040", R.string.tstore_does_not_exist, showMessage);
		case Settings.OZSTORE_AD:
			return checkClient("com.lgt.ozstore", R.string.ozstore_does_not_exist, showMessage);
		case Settings.OLLEH_MARKET_AD:
			return checkClient("com.kt.olleh.storefront", R.string.olleh_market_does_not_exist, showMessage);
		default:
			return true;
		}
	}

	private boolean checkClient(String packageName, int messageId, boolean showMessage) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			if (showMessage)
				Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
			return false;
		}
	}

	public void showMyAppList() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Pellator"));
		context.startActivity(intent);
	}
}
