package com.sydario.qoriinter;

import android.text.Html;

/**
 * A Shoutcast server's status, as its /7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String currentSong = "";

	/** The song playing now, "" when none. */
	public String getCurrentSong() {
		return currentSong;
	}

	/** The one instance that stands for no status; callers compare it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page. Tags are stripped and entities decoded; the song title is everything
	 * after the sixth comma, so it may hold commas. A page of another format gives empty().
	 */
	static ShoutcastInfo parse(String page) {
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7)
			return EMPTY;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		info.currentSong = fields[6].trim();
		return info;
	}
}
