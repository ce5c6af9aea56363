/*
 * Stand-in for the TriD 3D ad SDK's engine loader (not served by any registry). There is no engine
 * to load: it signals its handler at once that it is ready.
 */
package com.trid.tridad;

import android.content.Context;
import android.os.Handler;

public class TriDLoader {
	private Context context;

	public TriDLoader(Context context, Handler handler, String id, int mode) {
		this.context = context;
		handler.sendEmptyMessage(0);
	}

	public String getEnginePath() {
		return context.getFilesDir().getPath();
	}

	public boolean isLocalEngine() {
		return true;
	}
}
