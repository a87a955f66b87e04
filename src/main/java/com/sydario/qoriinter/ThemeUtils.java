package com.sydario.qoriinter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the app's themes, and the text colours that stay readable on them.
 */
final class ThemeUtils {
	private static final int LIGHT_CONTRAST = 0xdfffffff;
	private static final int DARK_CONTRAST = 0xdf000000;

	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the context's theme points at, such as a theme overlay. 0 where
	 * the theme doesn't set it.
	 */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/**
	 * The primary colour of the given theme, the colour of a bar drawn with it.
	 */
	static int getThemeColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId,
				new int[] { android.R.attr.colorPrimary });
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	/**
	 * A light colour on dark backgrounds and a dark one on light backgrounds.
	 */
	static int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
				+ 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? DARK_CONTRAST : LIGHT_CONTRAST;
	}

	/**
	 * Halfway between the background colour and the given contrast colour: a muted colour for
	 * controls that are switched off.
	 */
	static int blendContrastColor(int color, int blendColor) {
		return Color.argb(Color.alpha(blendColor),
				(Color.red(color) + Color.red(blendColor)) / 2,
				(Color.green(color) + Color.green(blendColor)) / 2,
				(Color.blue(color) + Color.blue(blendColor)) / 2);
	}

	/**
	 * A colour attribute of the context's theme, 0 where the theme doesn't set it.
	 */
	static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.data;
	}
}
