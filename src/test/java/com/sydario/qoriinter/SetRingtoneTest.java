/*
 * Runs SetRingtoneService directly on the test thread and checks both the local broadcast it
 * answers with and the default sound it leaves behind. listen resets the shared
 * LocalBroadcastManager, then registers a recorder for the service's two answer actions, so only
 * this test's answers reach answers. setSound builds a request, runs onHandleIntent synchronously,
 * idles the main looper so the answer is delivered, and takes exactly one answer. One test sets a
 * bundled asset and a track downloaded from a loopback HTTP server for each sound type; the other
 * expects a missing asset to fail.
 */
package com.sydario.qoriinter;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * The request extras and both answer actions share this prefix.
	 */
	private static final String PREFIX = "com.sydario.qoriinter.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver that listen registers; setSound takes answers out in the order they
	 * arrived.
	 */
	private final List<Intent> answers = new ArrayList<>();

	@Before
	public void listen() {
		// The reset has to come first, so record registers on the fresh instance.
		ScreenHost.resetBroadcasts();
		ScreenHost.record(answers, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
	}

	private Intent setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type);
		// onHandleIntent runs here and finishes before the looper is idled, so the answer
		// broadcast is already queued when idle delivers it.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Each request must get exactly one answer, either RINGTONE_SET or ERROR, never both.
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	@Test
	public void eachSoundTypeGetsTheCopiedTrackAsDefault() throws Exception {
		byte[] wav;
		try (InputStream in = app.getAssets().open("track2.wav")) {
			// The whole asset is read in one call, and the assertion checks that available() gave
			// its full length.
			wav = new byte[in.available()];
			assertEquals(wav.length, in.read(wav));
		}
		final byte[] remote = "remote alarm".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which the alarm URI reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/alarm.mp3", exchange -> {
			exchange.sendResponseHeaders(200, remote.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(remote);
			}
		});
		server.start();
		String alarmUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/alarm.mp3";

		// These arrays line up by index: i = 2 pairs TYPE_ALARM with the alarms folder, the
		// IS_ALARM column, the Wake item served over HTTP, and the remote bytes.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM };
		AudioItem[] items = { new AudioItem("Ring", "track2.wav", "", AudioItem.Type.FILE),
				new AudioItem("Ping", "track2.wav", "", AudioItem.Type.FILE),
				new AudioItem("Wake", alarmUri, "", AudioItem.Type.FILE) };
		byte[][] contents = { wav, wav, remote };
		try {
			for (int i = 0; i < 3; i++) {
				// The folder extra is null on the first pass and empty on the others, and both
				// must still put the copy in the type's public folder.
				assertEquals(PREFIX + "RINGTONE_SET", setSound(items[i], i == 0 ? null : "", types[i]).getAction());
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
				try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
					assertTrue(row.moveToFirst());
					// The media store names the file, in the sound type's public folder on external storage.
					File copy = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
					assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
					assertArrayEquals(contents[i], Files.readAllBytes(copy.toPath()));
					assertEquals(items[i].title, row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
					// Only the flag for the type just set may be 1: for i = 1 the test expects
					// IS_RINGTONE 0, IS_NOTIFICATION 1 and IS_ALARM 0.
					for (int j = 0; j < 3; j++)
						assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndex(flags[j])));
				}
			}
		} finally {
			// Stopping in finally frees the port even if an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void missingTrackAnswersError() {
		Intent answer = setSound(new AudioItem("Gone", "missing.wav", "", AudioItem.Type.FILE), null,
				RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", answer.getAction());
		assertEquals("Unable to set Gone", answer.getStringExtra("com.sydario.qoriinter.extra.ERROR_MESSAGE"));
		// A failed request must leave no default alarm sound.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
