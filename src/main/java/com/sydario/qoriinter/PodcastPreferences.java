/*
 * Reads the player type that the app keeps by name in its own private SharedPreferences file, and
 * falls back to STREAM.
 */
package com.sydario.qoriinter;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
	private static final String PREFS_NAME = "com.sydario.qoriinter.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type. STREAM where none, or an unknown one, is stored.
	 */
	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With nothing stored, the default is STREAM's own name, so the loop below finds STREAM.
		String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// The loop compares names instead of calling valueOf, which would throw for a stored name
		// that no constant has; such a name falls through to STREAM.
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name))
				return type;
		}
		return PlayerType.STREAM;
	}
}
