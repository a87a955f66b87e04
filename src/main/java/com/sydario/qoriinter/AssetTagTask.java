/*
 * Supplies an asset to the tag reading of TrackInfoTask: the retriever reads only the descriptor's
 * region, and the first four results are passed to the callback.
 */
package com.sydario.qoriinter;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, given its opened AssetFileDescriptor, which it closes. */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	private final TagCallback callback;

	public AssetTagTask(TrackInfoTask.TagCallback callback) {
		this.callback = callback;
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
		// Offset and length are needed because an asset's descriptor can point into the larger
		// package file.
		retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... fds) {
		try {
			return readTags(fds[0]);
		} finally {
			try {
				fds[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		// Needs an array of at least four entries.
		callback.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
	}
}
