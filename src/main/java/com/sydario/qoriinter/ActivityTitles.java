package com.sydario.qoriinter;

import android.content.Context;

final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The title of the activity at index of activity_000_classes: its string
	 * "&lt;class&gt;_activity_title". Empty for an index outside the array.
	 */
	static String get(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length)
			return "";

		int id = context.getResources().getIdentifier(classNames[index] + "_activity_title",
				"string", context.getPackageName());
		return id != 0 ? context.getString(id) : "";
	}
}
