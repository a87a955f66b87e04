/*
 * Turns a bundled asset or a remote track into a system sound. onHandleIntent picks the public
 * folder from the requested type and opens the source through openTrack. It then registers a media
 * store entry, copies the bytes into it and makes that entry the default for the type. A failure
 * deletes any entry it inserted and swaps the reply for an error broadcast, so exactly one local
 * broadcast goes out per request.
 */
package com.sydario.qoriinter;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public folder for ringtones, notification or alarm sounds, as a media
 * store entry of that kind, and makes it the default sound. Answers with a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The request extras carry the track, its asset folder and the RingtoneManager type; the error
	 * reply carries a message that names the track's title.
	 */
	private static final String
		EXTRA_AUDIO_ITEM		= "com.sydario.qoriinter.SetRingtoneService.AUDIO_ITEM",
		EXTRA_AUDIO_FOLDER		= "com.sydario.qoriinter.SetRingtoneService.AUDIO_FOLDER",
		EXTRA_RINGTONE_TYPE		= "com.sydario.qoriinter.SetRingtoneService.RINGTONE_TYPE",
		EXTRA_ERROR_MESSAGE		= "com.sydario.qoriinter.extra.ERROR_MESSAGE",
		BROADCAST_RINGTONE_SET	= "com.sydario.qoriinter.SetRingtoneService.RINGTONE_SET",
		BROADCAST_ERROR			= "com.sydario.qoriinter.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// An intent without a type counts as a ringtone, and when the folder is chosen any value
		// other than alarm or notification also gives the ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		ContentResolver resolver = getContentResolver();
		// uri stays null until the media store accepts an entry, so the catch below deletes only
		// an entry that was really made.
		Uri uri = null;
		Intent result = new Intent(BROADCAST_RINGTONE_SET);
		try {
			String name = Uri.parse(item.uri).getLastPathSegment();
			InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
			OutputStream out = null;
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// lastIndexOf gives -1 when the name has no dot, so +1 gives index 0 and the whole
				// name is looked up; "Song.MP3" is looked up as "mp3".
				values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Since Android 10 the media store makes the file (it refuses a DATA path) in the
					// folder that RELATIVE_PATH names, and the file is written through it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri != null)
						out = resolver.openOutputStream(uri);
				} else {
					// Before Android 10 the file is written straight into the public folder.
					// mkdirs makes the folder if it is missing; its result is ignored, because a
					// folder that can't be made fails at FileOutputStream instead.
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File file = new File(dir, name);
					out = new FileOutputStream(file);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					// The content uri is derived from the file's path, so the entry goes to the
					// volume that holds the file.
					uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
				// insert and openOutputStream can give null instead of throwing, and this turns
				// that into an IOException so it takes the same cleanup and error path.
				if (uri == null || out == null)
					throw new IOException("The media store refused " + name);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
			} finally {
				// Both streams are closed on success and on failure; out is still null when the
				// entry was refused before it could be opened.
				in.close();
				if (out != null)
					out.close();
			}
			// This runs only after the whole copy has finished, so the default never points at a
			// partly written file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// RuntimeException: the media store or the settings refuse (SecurityException and the like).
			e.printStackTrace();
			// Removing the inserted entry keeps a failed copy from staying in the media store as a
			// broken sound.
			if (uri != null)
				resolver.delete(uri, null, null);
			result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
					getString(R.string.error_setting_sound, item.title));
		}
		// Every category on an intent must appear in a receiver's filter, so only filters that
		// list CATEGORY_DEFAULT match this reply.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The bundled asset (relative to folder, when there is one) or the remote file. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		// The asset path joins the folder and the uri when a folder is given, so folder "sounds"
		// and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder uses the uri alone.
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);

		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// getResponseCode sends the request. Any status but 200 disconnects and fails, so an error
		// page is never stored as a sound.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		// The connection stays open while the caller reads the stream, and the caller's close in
		// its finally ends it.
		return connection.getInputStream();
	}
}
