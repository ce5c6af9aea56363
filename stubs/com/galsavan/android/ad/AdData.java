/*
 * Stand-in for the Galsavan ad SDK's ad record (not served by any registry).
 */
package com.galsavan.android.ad;

public class AdData {
	private String id;
	private String link;

	public String getId() {
		return id;
	}

	public String getLink() {
		return link;
	}
}
