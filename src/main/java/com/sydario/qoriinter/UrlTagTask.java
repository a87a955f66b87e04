/*
 * Reads a remote track's tags on a background thread and hands title, album, artist and year to
 * the callback on the main thread. Both of readTags' returns hold four entries, so the four
 * indexes below exist.
 */
package com.sydario.qoriinter;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track, given its uri. */
public class UrlTagTask extends TrackInfoTask<String, String[]> {
	private final TagCallback callback;

	public UrlTagTask(TrackInfoTask.TagCallback callback) {
		this.callback = callback;
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String uri) {
		retriever.setDataSource(uri, new HashMap<String, String>());
	}

	@Override
	protected String[] doInBackground(String... uris) {
		return readTags(uris[0]);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		callback.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
	}
}
