/*
 * Covers the Playlist model and the playlist manager service without a screen. walk records the
 * indices that advance reaches under each shuffle and repeat mode, so the wrap and stop rules can
 * be compared as lists. The persister test saves a full playlist, loads it into a copy and checks
 * each field, then checks the errors for missing and unreadable files. The manager tests call
 * onHandleIntent directly and read the stored status and recorded broadcasts for load, stale,
 * bad-name, expand, save and cancel cases.
 */
package com.sydario.qoriinter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String ACTION = "com.sydario.qoriinter.Audio427048.PlaylistManager.action.";
	private static final String BROADCAST = "com.sydario.qoriinter.Audio427048.PlaylistManager.broadcast.";
	/**
	 * The extra prefix lacks the Audio427048 segment that the action and broadcast prefixes have.
	 */
	private static final String EXTRA = "com.sydario.qoriinter.PlaylistManager.extra.";

	private Context context;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		ScreenHost.resetBroadcasts();
		context = RuntimeEnvironment.getApplication();
		Audio427048_PlaylistManager.setLastPlaylist(null);
		ScreenHost.record(broadcasts, BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
				BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
	}

	/**
	 * Three tracks: a local file, a remote mp3 whose type is written "file" in lower case, and a
	 * live stream; the descriptions are all null.
	 */
	private Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		Playlist.Builder b = new Playlist.Builder(context);
		b.id = "test/list";
		b.type = Playlist.Type.AUTOMATIC;
		b.shuffleMode = shuffle;
		b.repeatMode = repeat;
		String[] files = { "a.wav", "http://h/b.mp3", "http://h/live" };
		return b.setTracks(files, files, new String[3], new String[] { "FILE", "file", "LIVE_STREAM" }).build();
	}

	/** Advances n times with reason, giving the indices reached (-9 where advance said false). */
	private static List<Integer> walk(Playlist pl, Playlist.AdvanceReason reason, int n) {
		// On a false return the current index is unchanged, so -9 only marks where advance
		// refused.
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < n; i++)
			seen.add(pl.advance(reason) ? pl.getCurrentIndex() : -9);
		return seen;
	}

	@Test
	public void playOrderFollowsModes() {
		Playlist pl = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// Repeat off, completion: from no current track it reaches 0, 1, 2, then refuses at the
		// end and stays on 2.
		assertEquals(Arrays.asList(0, 1, 2, -9), walk(pl, Playlist.AdvanceReason.COMPLETED, 4));
		assertEquals(2, pl.getCurrentIndex());
		// A manual advance wraps even with repeat off: 2 to 0, then 1.
		assertEquals(Arrays.asList(0, 1), walk(pl, Playlist.AdvanceReason.MANUAL, 2));
		pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps completion on track 1, while manual advance still moves on, to 2 and
		// then 0.
		assertEquals(Arrays.asList(1, 1), walk(pl, Playlist.AdvanceReason.COMPLETED, 2));
		assertEquals(Arrays.asList(2, 0), walk(pl, Playlist.AdvanceReason.MANUAL, 2));
		pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 2 to 0 on completion. previous from 0 wraps to 2, and previous with no
		// current track also gives the last, 2.
		assertEquals(Arrays.asList(1, 2, 0), walk(pl, Playlist.AdvanceReason.COMPLETED, 3));
		assertTrue(pl.previous());
		assertEquals(2, pl.getCurrentIndex());
		pl.setCurrentIndex(-1);
		assertTrue(pl.previous());
		assertEquals(2, pl.getCurrentIndex());

		// SHUFFLE follows order; SEQUENTIAL ignores a leftover shuffled order
		pl.order = new ArrayList<>(Arrays.asList(2, 1, 0));
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		pl.repeatMode = Playlist.RepeatMode.OFF;
		pl.setCurrentIndex(-1);
		// SHUFFLE follows order [2,1,0] and refuses after its end; previous from 0 then steps back
		// to 1.
		assertEquals(Arrays.asList(2, 1, 0, -9), walk(pl, Playlist.AdvanceReason.COMPLETED, 4));
		assertTrue(pl.previous());
		assertEquals(1, pl.getCurrentIndex());
		// The next two calls go from 1 to 2, then wrap to 0, the last entry in order.
		pl.previous();
		pl.previous();
		assertEquals(0, pl.getCurrentIndex());
		pl.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// Sequential mode ignores the leftover order: from 0, a manual advance gives 1.
		assertEquals(Arrays.asList(1), walk(pl, Playlist.AdvanceReason.MANUAL, 1));

		// an order of the wrong size is reshuffled into a permutation
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// An order of size 1 for three tracks is replaced by a shuffled permutation of 0 to 2.
		pl.order = new ArrayList<>(Arrays.asList(0));
		assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
		List<Integer> sorted = new ArrayList<>(pl.order);
		java.util.Collections.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), sorted);

		// A playlist with no tracks refuses both directions.
		Playlist empty = new Playlist.Builder(context).build();
		assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
		assertFalse(empty.previous());
	}

	@Test
	public void persisterRoundTripAndErrors() throws Exception {
		Playlist pl = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		pl.order = new ArrayList<>(Arrays.asList(2, 0, 1));
		pl.author = "me";
		pl.folder = "audio";
		pl.source = Playlist.Builder.Source.RESOURCES;
		pl.items.get(1).album = "Album";
		pl.setCurrentIndex(1);
		// The saved timestamp must fall between this time and the time the load is checked.
		long before = System.currentTimeMillis();
		new Playlist.Persister(pl).save(context, "round.json");

		Playlist.Persister persister = new Playlist.Persister();
		persister.load(context, "round.json");
		assertEquals(Playlist.Persister.State.SUCCEEDED, persister.state);
		assertTrue(persister.timestamp >= before && persister.timestamp <= System.currentTimeMillis());
		Playlist copy = new Playlist(persister, context);
		// The loaded name equals the id, and the title is null.
		assertEquals(Arrays.asList("test/list", "test/list", "me", "audio", null),
				Arrays.asList(copy.id, copy.name, copy.author, copy.folder, copy.title));
		assertEquals(Arrays.<Object>asList(Playlist.Type.AUTOMATIC, Playlist.Builder.Source.RESOURCES,
				Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
				Arrays.<Object>asList(copy.type, copy.source, copy.shuffleMode, copy.repeatMode));
		assertEquals(pl.items, copy.items);
		assertEquals(pl.order, copy.order);
		assertEquals(1, copy.getCurrentIndex());

		// A missing file throws FileNotFoundException. A file that is not JSON throws some other
		// IOException and leaves the persister in FAILED.
		try {
			new Playlist.Persister().load(context, "absent.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{not json".getBytes());
		Playlist.Persister bad = new Playlist.Persister();
		try {
			bad.load(context, "bad.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException expected) {
			assertEquals(Playlist.Persister.State.FAILED, bad.state);
		}
	}

	@Test
	public void cancelledExpanderGivesNoPlaylist() {
		Playlist.Expander expander = new Playlist.Expander("id", "name");
		// Cancelled before expanding: no playlist results, and the state is CANCELLED.
		expander.cancel();
		assertNull(expander.expand(new String[] { "a" }, null, null, null).getPlaylist());
		assertEquals(Playlist.Expander.State.CANCELLED, expander.state);
	}

	private Audio427048_PlaylistManager manager() {
		return Robolectric.buildService(Audio427048_PlaylistManager.class).create().get();
	}

	private PlaylistStatus handle(Audio427048_PlaylistManager m, Intent intent) {
		// Cleared first, so index 0 holds this intent's first broadcast. The work runs
		// synchronously, and the idle delivers what it posted to the main looper.
		broadcasts.clear();
		m.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return Audio427048_PlaylistManager.readStatus(m);
	}

	private static Intent load(String filename) {
		return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Sets a last playlist with this id, then builds an EXPAND intent that names the four track
	 * resource arrays and asks for a save under filename afterwards.
	 */
	private Intent expand(String filename) {
		Playlist.Builder b = new Playlist.Builder(context);
		b.id = "test/list";
		Audio427048_PlaylistManager.setLastPlaylist(b.build());
		return new Intent(ACTION + "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio427048_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio427048_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio427048_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio427048_track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void managerRejectsStaleFilesAndBadNames() throws Exception {
		Audio427048_PlaylistManager m = manager();
		new Playlist.Persister(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(context, "pl.json");
		assertEquals(PlaylistStatus.FRESH, handle(m, load("pl.json")));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", broadcasts.get(0).getAction());
		assertEquals(3, Audio427048_PlaylistManager.getLastPlaylist().size());

		File file = new File(context.getFilesDir(), "pl.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Two days old makes the load STALE; PLAYLIST_NOT_LOADED carries "STALE" in its STATUS
		// extra.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		assertEquals(PlaylistStatus.STALE, handle(m, load("pl.json")));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		// An empty filename gives ERROR_LOADING and a SAVE with no extras gives ERROR_SAVING; both
		// broadcast ERROR.
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(m, load("")));
		assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(m, new Intent(ACTION + "SAVE")));
		assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
	}

	@Test
	public void managerExpandsAndSaves() throws Exception {
		Audio427048_PlaylistManager m = manager();
		assertEquals(PlaylistStatus.SAVED, handle(m, expand("expanded.json")));
		Playlist pl = Audio427048_PlaylistManager.getLastPlaylist();
		assertEquals(3, pl.size());
		// The first resource track, "track1.wav", becomes an asset item; the saved file loads back
		// with equal items.
		assertEquals("track1.wav", pl.getItemUri(0));
		assertTrue(pl.getItem(0).isAsset());
		Playlist.Persister persister = new Playlist.Persister();
		persister.load(context, "expanded.json");
		assertEquals(pl.items, new Playlist(persister, context).items);
	}

	@Test
	public void managerCancelStopsLoadAndExpand() throws Exception {
		new Playlist.Persister(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(context, "pl.json");
		Audio427048_PlaylistManager m = manager();
		// A single CANCEL sent before handling stops the load, leaving no last playlist, and also
		// the expand after it, which saves no file.
		m.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(m, load("pl.json")));
		assertNull(Audio427048_PlaylistManager.getLastPlaylist());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(m, expand("x.json")));
		assertFalse(new File(context.getFilesDir(), "x.json").exists());
	}
}
