/*
 * Tests the screen's track context menu: track info dialogs, setting a track as a default sound,
 * and the permission steps that can come before that. start serves a status page from a loopback
 * server and saves a three-track playlist: a bundled asset, a remote file and a live stream. It
 * then builds a ScreenHost, and each test launches the screen through it. select picks a menu
 * group and a track index. Groups 1 to 3 set the ringtone, notification or alarm sound, and group
 * 6 shows track info. The server can hold its answer on a latch, so a lookup is still running when
 * the test cancels it.
 */
package com.sydario.qoriinter;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.sydario.qoriinter.Audio427048Test.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackToolsScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server thread appends to this list while the test thread reads it, so the list is a
	 * copy-on-write one.
	 */
	private final List<String> asked = new CopyOnWriteArrayList<>();
	/**
	 * Written by the test thread and read by the server's handler threads.
	 */
	private volatile String page;
	/**
	 * When set, each request waits up to ten seconds for it, which keeps a lookup in flight.
	 */
	private volatile CountDownLatch hold;
	private HttpServer server;
	private String remote, live;
	private ScreenHost host;
	private Audio427048 a;

	/** A loopback server for the live stream's status page; the screen's saved playlist names its tracks. */
	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path is recorded, without the query.
			asked.add(exchange.getRequestURI().getPath());
			try {
				if (hold != null)
					hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the handler still answers.
				Thread.currentThread().interrupt();
			}
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		remote = base + "/tracks/two.mp3";
		live = base + "/stream";
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio427048/playlist_0";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.ownerClassName = Audio427048.class.getName();
		// These arrays are per track (URI, title, an empty field, type); index 2 is the live
		// stream.
		builder.setTracks(new String[] { "track1.wav", remote, live }, new String[] { "Bundled", "Remote", "Live" },
				new String[] { "", "", "" }, new String[] { "FILE", "FILE", "LIVE_STREAM" });
		new Playlist.Persister(builder.build()).save(app, "Audio427048_playlist.json");
		host = new ScreenHost();
	}

	@After
	public void stop() {
		server.stop(0);
		// Clears the descriptor transform and the metadata registered in these tests, so they
		// don't carry over into later tests.
		DataSource.reset();
	}

	private void select(int group, int index) {
		// The item id is the track index, and the group id picks the action.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		a.onContextItemSelected(item);
	}

	/** Track info for a track: the shown dialog's title, then artist, album, year and stream rows, null where hidden. */
	private List<String> info(int index) throws Exception {
		select(6, index);
		// Waits only if the screen started a lookup, with a timeout.
		if (a.trackInfoTask != null)
			a.trackInfoTask.get(20, TimeUnit.SECONDS);
		ScreenHost.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The first row is always the dialog's title text.
		List<String> rows = new ArrayList<>(Arrays.asList(text(d.findViewById(R.id.title_text))));
		int[][] ids = { { R.id.artist_heading, R.id.artist_text }, { R.id.album_heading, R.id.album_text },
				{ R.id.year_heading, R.id.year_text }, { R.id.shoutcast_heading, R.id.shoutcast_text } };
		for (int[] row : ids)
			rows.add(d.findViewById(row[0]).getVisibility() == View.VISIBLE ? text(d.findViewById(row[1])) : null);
		// Closed and dropped: Robolectric's showDialog prepares a dialog only when it creates it.
		d.dismiss();
		a.removeDialog(2);
		return rows;
	}

	@Test
	public void trackInfoShowsTagsOrStreamStatus() throws Exception {
		// Every bundled track's descriptor stands for the one data source "bundled".
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		a = host.start();
		// With no metadata registered yet, only the playlist title shows and every other row is
		// hidden.
		assertEquals(Arrays.asList("Bundled", null, null, null, null), info(0));

		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
		String[] tags = { "One", "Artist", "Album", "1999" };
		for (int i = 0; i < 4; i++)
			ShadowMediaMetadataRetriever.addMetadata("bundled", keys[i], tags[i]);
		// The rows come in the order artist, album, year, which is not the order of the keys.
		assertEquals(Arrays.asList("One", "Artist", "Album", "1999", null), info(0));
		DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, keys[0], "Two");
		ShadowMediaMetadataRetriever.addMetadata(source, keys[3], "2001");
		// The remote track's tags come from the URL source; the album and artist weren't
		// registered, so their rows stay hidden.
		assertEquals(Arrays.asList("Two", null, null, "2001", null), info(1));
		// File tracks never ask for a status page.
		assertTrue(asked.isEmpty());

		page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
		String n = System.getProperty("line.separator");
		// For the live stream, the title and the current song are joined by a blank line, and the
		// stream rows come from the page's numbers: 12 current and 9 unique give Listeners: 12 (9
		// unique).
		assertEquals(Arrays.asList("Live" + n + n + "Band - Song", null, null, null, "Stream is online" + n
				+ "Listeners: 12 (9 unique)" + n + "Peak listeners: 30" + n + "Maximum listeners: 100" + n
				+ "Bitrate: 128 kbps"), info(2));
		// Exactly one request, to /7.html.
		assertEquals(Arrays.asList("/7.html"), asked);

		// Cancelling the progress dialog stops the lookup: no info dialog follows.
		hold = new CountDownLatch(1);
		// The request hangs on hold, so the progress dialog is still up when it is cancelled.
		select(6, 2);
		Dialog progress = ShadowDialog.getLatestDialog();
		TrackInfoTask task = a.trackInfoTask;
		progress.cancel();
		ScreenHost.idle();
		// The request is let go only after the cancel has been handled, so the task must already
		// count as cancelled.
		hold.countDown();
		hold = null;
		assertTrue(task.isCancelled());
		ScreenHost.idle();
		// No dialog opened after the cancel: the latest is still the closed progress dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		// The screen drops its reference to the task once it is cancelled.
		assertNull(a.trackInfoTask);

		// A status page that can't be read shows no stream rows, and isn't asked for again.
		page = null;
		List<String> plain = Arrays.asList("Live", null, null, null, null);
		assertEquals(plain, info(2));
		// A failed read records the stream's URI as its last bad page.
		assertEquals(live, a.lastBadHtml);
		int count = asked.size();
		assertEquals(plain, info(2));
		// For that URI the second lookup sends no new request.
		assertEquals(count, asked.size());
	}

	@Test
	public void setsBundledTrackAsEachSoundAndRefusesLiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a = host.start();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Group g sets types[g - 1], and index 0 is the bundled track.
		for (int group = 1; group <= 3; group++) {
			select(group, 0);
			// settle runs the service the screen started and delivers the answer it broadcasts.
			host.settle();
			assertSound(types[group - 1]);
		}

		// Group 2 with track 2 asks for the live stream as the notification sound, and the screen
		// refuses it with a toast.
		select(2, 2);
		host.settle();
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundWaitsForWriteSettingsAndStorageAccess() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
		// MODE_ERRORED for this app's uid makes canWrite return false, as the next line checks.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(app));
		a = host.start();
		ShadowActivity shadow = shadowOf(a);

		// Without write-settings access the permission dialog asks for it.
		select(2, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.write_settings_permission_request), text(dialog.findViewById(android.R.id.message)));
		// The positive button is expected to open the write-settings screen for a result, with
		// request code 50.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ScreenHost.idle();
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);
		// Nothing may be set before the grant.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

		// Granted: it goes on, asking for storage access, then sets the sound.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Simulates coming back from the settings screen after the grant.
		a.onActivityResult(50, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission is granted first, so the screen sees storage access when the result
		// arrives.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.settle();
		// It is the notification sound because the choice was made in group 2.
		assertSound(RingtoneManager.TYPE_NOTIFICATION);
	}

	/** The default sound of the type is the bundled track (its copy in the media store). */
	private void assertSound(int type) {
		// Bundled is the title the saved playlist gives track 0.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(a, type);
		assertNotNull(sound);
		try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Bundled", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
		}
	}
}
