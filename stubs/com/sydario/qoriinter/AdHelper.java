package com.sydario.qoriinter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads, and keeps the ad slot out of the way.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	static void reset() {
	}
}
