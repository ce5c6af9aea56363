/*
 * Stand-in for the TriD 3D ad SDK's callback interface (not served by any registry).
 */
package com.trid.tridad;

public interface OnNotifyListener {
	int onNotify(String msgType, String msg);
}
