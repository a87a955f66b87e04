package com.sydario.qoriinter;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: it sets the content view and the action bar, tells the screen the
 * bar's colour once it is known, and gives it a moment before loading its content ad.
 */
public abstract class AndromoActivity extends FragmentActivity {
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler adHandler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether the app runs with a given kind of theme, by the name of the theme in its
	 * manifest. For example, "material" matches "AppTheme.Material".
	 */
	static class ThemeChecker {
		boolean isTheme(Context context, String name) {
			int theme = context.getApplicationInfo().theme;
			if (theme == 0)
				return false;

			String themeName = context.getResources().getResourceEntryName(theme);
			return themeName.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The bar's colour comes from the theme, so it is known once the views exist.
		int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(toolbarColor);
		onToolbarSwatchReady(toolbarColor, -1);

		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finishes the options menu that the screen has inflated. showSearch adds nothing here: no
	 * screen of the app has a search.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Called once the bar's colour is known. -1 in either argument means no such colour.
	 */
	protected void onToolbarSwatchReady(int toolbarTintColor, int bodyTintColor) {
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
