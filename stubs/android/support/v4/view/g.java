package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's menu item helper, under the short names that the app's
 * code calls: a(item) stops the refresh item's progress, b(item) starts it. It hands on to
 * MenuItemCompat.
 */
public final class g {
	private g() {
	}

	public static void a(MenuItem item) {
		MenuItemCompat.setActionView(item, (View) null);
	}

	public static void b(MenuItem item) {
		MenuItemCompat.setActionView(item, com.sydario.qoriinter.R.layout.refresh_progress);
	}
}
