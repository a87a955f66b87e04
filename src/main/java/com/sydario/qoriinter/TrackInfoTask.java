package com.sydario.qoriinter;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup that the activity keeps while its progress dialog shows and cancels with
 * it. Results reach the callers on the main thread, and not at all once cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface TagCallback {
		void onTagsRead(String title, String album, String artist, String year);
	}

	/** Points the retriever at the track. Only the tag lookups read tags, so only they override it. */
	void setSource(MediaMetadataRetriever retriever, Params track) {
		throw new UnsupportedOperationException();
	}

	/** Title, album, artist and year of the track, each null when unknown; all null when unreadable. */
	String[] readTags(Params track) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource(retriever, track);
			return new String[] {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} catch (RuntimeException e) {
			e.printStackTrace();
			return new String[4];
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
