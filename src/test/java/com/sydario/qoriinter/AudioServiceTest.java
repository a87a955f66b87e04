/*
 * Tests the audio service by calling its start command directly with hand-built intents and
 * advancing Robolectric's main looper clock, so track completion, pause and resume happen at exact
 * fake times. setUp makes every source one second long except the remote URL, which gets no media
 * info and so cannot play. It then creates the service and gives it a three-track playlist with
 * sequential order and repeat off, so play order equals index order. The broadcast list collects
 * state-change and error broadcasts for the tests that check them. The last test hands the service
 * a playlist from another thread, as the playlist manager would.
 */
package com.sydario.qoriinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * These action and extra names must match the strings the service reads, because the tests
	 * build their intents by hand.
	 */
	private static final String PLAY = "com.sydario.qoriinter.audio.action.PLAY";
	private static final String PAUSE = "com.sydario.qoriinter.audio.action.PAUSE";
	private static final String STOP = "com.sydario.qoriinter.audio.action.STOP";
	private static final String INDEX = "com.sydario.qoriinter.extra.TRACK_INDEX";
	/**
	 * The media info provider returns null for this URI, so a track with it fails to prepare.
	 */
	private static final String REMOTE = "http://localhost/missing.mp3";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Filled through ScreenHost.record in setUp; a test clears it before the step whose broadcasts
	 * it counts.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		ScreenHost.resetBroadcasts();
		app = RuntimeEnvironment.getApplication();
		// Every source plays for a second, except the remote one (no media info: unplayable)
		ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(REMOTE))
				? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		ScreenHost.record(broadcasts, "com.sydario.qoriinter.broadcast.STATE_CHANGED", "com.sydario.qoriinter.broadcast.ERROR");

		// The service is only created, not started; every command reaches it later through send.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = build("list", "track1.wav", "track2.wav", "track3.wav");
		service.setPlaylist(playlist);
	}

	/**
	 * Titles are "T" plus the position, so the second file is "T1". Every type is "FILE", and the
	 * modes are fixed so that advancing moves through the indices in order.
	 */
	private Playlist build(String id, String... files) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = id;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "T" + i;
			types[i] = "FILE";
		}
		return builder.setTracks(files, titles, titles, types).build();
	}

	private void send(Intent intent) {
		// flags 0 and startId 1 stand for a plain start; the idle runs whatever the service posted
		// to the main looper, so its state has settled before the next assertion.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index) {
		send(new Intent(PLAY).putExtra(INDEX, index));
	}

	/**
	 * With one-second media, idling 1000 ms lets the current track reach its end and fire
	 * completion.
	 */
	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** As the playlist manager does: on its worker thread. */
	private void loadOnWorker(final Playlist pl) throws InterruptedException {
		// join waits for the worker thread; the idle afterwards runs whatever the call posted back
		// to the main looper, and the assertions depend on that.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(pl));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void completionFollowsRepeatMode() {
		// Track 1 starts; after 1000 ms it completes and, with repeat off, play moves on to index
		// 2, titled "T2".
		play(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(AudioService.State.Playing, playlist.state);
		idleFor(1000);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("T2", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getState());

		// ONE_TRACK: when index 2 ends, the same track plays again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idleFor(1000);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());

		// ALL_TRACKS: the end of the last index, 2, wraps to 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idleFor(1000);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());

		// With repeat off, the last track has no successor when it ends, so the service stops,
		// clears the text and reports position -1.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		idleFor(1000);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(AudioService.State.Stopped, playlist.state);
		assertEquals("", service.getNowPlayingText());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void playResumesPausedTrackOrRestartsAnother() {
		// Nothing current: the first in play order
		play(-1);
		assertEquals(0, playlist.getCurrentIndex());
		idleFor(400);
		send(new Intent(PAUSE));
		assertEquals(AudioService.State.Paused, service.getState());
		int paused = service.getPosition();
		// The clock moved 400 ms before the pause, so the position is at least 400.
		assertTrue(paused >= 400);

		// Asking for the paused index resumes from the paused position instead of restarting.
		play(0);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(paused, service.getPosition());

		send(new Intent(PAUSE));
		// A pending resume with startPosition 100 makes the next play(-1) start at 100 ms rather
		// than at the paused point.
		service.startPosition = 100;
		service.setResumePending(true);
		play(-1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(100, service.getPosition());

		// A bad index leaves the track playing
		play(9);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(0, playlist.getCurrentIndex());

		send(new Intent(PAUSE));
		// A different index while paused starts that track from position 0.
		play(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(0, service.getPosition());

		send(new Intent(STOP));
		// After STOP, a bad index starts nothing.
		play(9);
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void unplayableSourceStopsWithError() {
		// The second track is the remote URI, which has no media info.
		playlist = build("list", "track1.wav", REMOTE);
		service.setPlaylist(playlist);
		play(0);
		// Cleared after the first play so only the failing play(1) is counted: one STATE_CHANGED
		// saying "Stopped", then an ERROR naming the title "T1".
		broadcasts.clear();
		play(1);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertNull(service.getCurrentItem());
		assertEquals(2, broadcasts.size());
		assertEquals("Stopped", broadcasts.get(0).getStringExtra("com.sydario.qoriinter.extra.STATE"));
		assertEquals(app.getString(R.string.error_playing_track, "T1"),
				broadcasts.get(1).getStringExtra("com.sydario.qoriinter.extra.ERROR_MESSAGE"));
	}

	@Test
	public void waitingPlayStartsWhenItsPlaylistLoads() throws Exception {
		// The service starts this load intent, wrapped in a PendingIntent, because the requested
		// id "saved" is not its current playlist.
		Intent load = new Intent("load", null, app, Audio427048_PlaylistManager.class);
		send(new Intent(PLAY).putExtra(INDEX, 1)
				.putExtra("com.sydario.qoriinter.extra.PLAYLIST_ID", "saved")
				.putExtra("com.sydario.qoriinter.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		// The pending intent was fired, and nothing plays until a matching playlist arrives.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals("load", started.getAction());
		assertEquals(AudioService.State.Stopped, service.getState());

		// Another list does not end the wait
		loadOnWorker(build("other", "track1.wav"));
		assertSame(playlist, service.getPlaylist());
		assertEquals(AudioService.State.Stopped, service.getState());

		// The matching id is adopted, and the waiting request then plays index 1.
		Playlist saved = build("saved", "track1.wav", "track2.wav");
		loadOnWorker(saved);
		assertSame(saved, service.getPlaylist());
		assertEquals(1, saved.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());
	}
}
