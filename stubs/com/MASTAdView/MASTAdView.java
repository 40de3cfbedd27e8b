/*
 * Stand-in for the banner view of the Mocean (MAST) ad SDK, which no package registry serves.
 */
package com.MASTAdView;

import android.content.Context;

/**
 * A banner for one site and zone of the ad server.
 */
public class MASTAdView extends MASTAdViewCore {

	public MASTAdView(Context context, int site, int zone) {
		super(context, site, zone);
	}
}
