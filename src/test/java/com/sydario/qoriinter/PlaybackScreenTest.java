/*
 * Drives the Audio427048 screen through ScreenHost with clicks, row taps and menu items, then
 * checks the playback service and the visible views together through ui(). One test covers play,
 * pause, next and previous, seeking, sharing, shuffle, repeat, stopping and an unplayable source.
 * The others check scrolling to the current row in a 40-track list, autoplay, and the blink of the
 * paused time, which runs only while the screen is shown. The last part recreates the screen and
 * delivers the audio connection by hand after its list has loaded, to show the next track is kept.
 * Each helper settles the host after acting so the assertions see settled state.
 */
package com.sydario.qoriinter;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.sydario.qoriinter.Audio427048Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
	private ScreenHost host;
	private Audio427048 a;

	@Test
	public void screenDrivesPlaybackThroughTheService() {
		// A one-element array so the lambda sees the later switch; once it is true, every source
		// has no media info and fails.
		final boolean[] broken = { false };
		// Every shipped track plays for a second, none while broken
		ShadowMediaPlayer.setMediaInfoProvider(ds -> broken[0] ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		host = new ScreenHost();
		a = host.start();
		AudioService s = host.audioService;

		tap(1);
		// Tapping row 1 plays "Track Two" and shows the pause button; 1000 ms media shows "0:01"
		// in total time.
		assertEquals(Arrays.asList("Playing", "1", "Track Two", "pause", "0:01"), ui());
		click(R.id.pause);
		assertEquals(Arrays.asList("Paused", "1", "Track Two", "play", "0:01"), ui());
		click(R.id.play);
		assertEquals("Playing", ui().get(0));
		click(R.id.next);
		assertEquals(Arrays.asList("Playing", "2", "Track Three", "pause", "0:01"), ui());
		click(R.id.prev);
		assertEquals(Arrays.asList("Playing", "1", "Track Two", "pause", "0:01"), ui());

		SeekBar bar = a.findViewById(R.id.seekbar);
		// A user seek to 500 moves the service's position to 500 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		host.settle();
		assertEquals(500, s.getPosition());

		a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals(a.getString(R.string.listening_to, "Track Two"),
				shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.indicator_shuffle);
		List<Integer> order = s.getPlaylist().order;
		// The expected next track is the entry after index 1 in the service's play order, wrapping
		// with % 3; for example, order [2,1,0] gives 0.
		int next = order.get((order.indexOf(1) + 1) % 3);
		click(R.id.next);
		assertEquals(String.valueOf(next), ui().get(1));
		click(R.id.prev);
		assertEquals("1", ui().get(1));
		// Shuffle is turned off again so the repeat steps run in index order.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));

		// The end of the last track replays it, wraps, or stops
		click(R.id.indicator_repeat);
		tap(2);
		idleFor(1000);
		assertEquals(Arrays.asList("Playing", "2", "Track Three", "pause", "0:01"), ui());
		click(R.id.indicator_repeat);
		idleFor(1000);
		assertEquals(Arrays.asList("Playing", "0", "Track One", "pause", "0:01"), ui());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
		assertEquals(Arrays.asList("Stopped", "play"), Arrays.asList(ui().get(0), ui().get(3)));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		tap(2);
		idleFor(1000);
		// With repeat off, the end of the last track stops playback; the index stays 2 and the
		// title goes blank.
		assertEquals(Arrays.asList("Stopped", "2", "", "play"), ui().subList(0, 4));

		broken[0] = true;
		// With sources broken, tapping row 0 fails; the title shows the error message and the
		// service stays stopped.
		tap(0);
		assertEquals(Arrays.asList("Stopped", "0", a.getString(R.string.error_playing_track, "Track One"), "play"),
				ui().subList(0, 4));
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		host = new ScreenHost();
		a = host.start();
		// Before anything has played there is no current track, so only a toast appears.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// a saved list of 40 tracks, far longer than the screen
		PlaylistScreenTest.stop(host);
		File file = a.getFileStreamPath("Audio427048_playlist.json");
		JSONObject json = PlaylistScreenTest.read(file);
		JSONArray items = json.getJSONArray("items"), order = new JSONArray();
		for (int i = 0; i < 40; i++) {
			items.put(i, new JSONObject(items.getJSONObject(0).toString()).put("title", "Track " + i));
			order.put(i);
		}
		PlaylistScreenTest.write(file, json.put("order", order).toString());
		host = new ScreenHost();
		a = host.start();
		RecyclerView list = a.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		// Row 35 lies below an 800-pixel-high list, so the list is scrolled there and laid out
		// before its view exists.
		list.scrollToPosition(35);
		layout(list);
		rows.findViewByPosition(35).performClick();
		host.settle();
		assertEquals(35, host.audioService.getPlaylist().getCurrentIndex());
		list.scrollToPosition(0);
		layout(list);
		// Back at the top, row 35 is not laid out; after the go-to item it is laid out again.
		assertNull(rows.findViewByPosition(35));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		layout(list);
		assertNotNull(rows.findViewByPosition(35));
	}

	@Test
	public void autoplayRunsOnceAndTheBlinkEndsWithTheScreen() {
		// Ten-second tracks, so no track ends during the blink checks.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		host = new ScreenHost();
		// The AutoPlayTrack extra makes the screen start track 1 on launch.
		host.controller = Robolectric.buildActivity(Audio427048.class,
				new Intent(host.app, Audio427048.class).putExtra("AutoPlayTrack", 1)).setup();
		host.settle();
		a = host.controller.get();
		assertEquals(Arrays.asList("Playing", "1"), ui().subList(0, 2));

		// the paused time blinks while the screen is shown, and only then
		click(R.id.pause);
		View time = a.findViewById(R.id.time_current);
		assertTrue(blinks(time));
		host.controller.pause().stop();
		assertFalse(blinks(time));
		host.controller.restart().resume();
		host.settle();
		assertTrue(blinks(time));

		// a turn of the screen, its list loaded before the service connects, keeps the next track
		click(R.id.play);
		click(R.id.next);
		// With START unbindable, Robolectric does not connect that binding itself, so the test
		// delivers the connection once the list has loaded.
		shadowOf(host.app).declareActionUnbindable("com.sydario.qoriinter.audio.action.START");
		host.controller.recreate();
		host.settle();
		a = host.controller.get();
		// the screen binds the audio service before the cache
		List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
		bound.get(bound.size() - 2).onServiceConnected(null, host.audioService.onBind(null));
		host.settle();
		assertEquals(Arrays.asList("Playing", "2"), ui().subList(0, 2));
	}

	/**
	 * Checks twice, 500 ms apart, and reports whether the time view was hidden at either check.
	 */
	private boolean blinks(View time) {
		boolean hidden = false;
		for (int tick = 0; tick < 2; tick++) {
			idleFor(500);
			hidden |= time.getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	/**
	 * Exact 480x800 specs lay out only the rows that fit, so findViewByPosition gives null for
	 * rows off screen.
	 */
	private static void layout(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * The child index equals the row only while the list is at the top.
	 */
	private void tap(int row) {
		RecyclerView list = a.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(row).performClick();
		host.settle();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.settle();
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	/** Service state, current index, title, the shown play/pause button and total time. */
	private List<String> ui() {
		return Arrays.asList(host.audioService.getState().name(),
				String.valueOf(host.audioService.getPlaylist().getCurrentIndex()),
				text(a.findViewById(R.id.track_title)),
				a.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play",
				text(a.findViewById(R.id.time_total)));
	}
}
