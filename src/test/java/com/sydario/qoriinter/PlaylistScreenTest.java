/*
 * Checks how the screen loads, expands, saves and refreshes its playlist file through the playlist
 * manager. Each stage stops the host, edits the saved JSON directly and starts a new host, then
 * reads rows and the file back. The steps cover a missing file, a fresh edited file, the modes
 * chosen on the screen overriding the file's, a refresh, a stale or unreadable file, and a refresh
 * cancelled before its expansion runs.
 */
package com.sydario.qoriinter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	private static final String FILE = "Audio427048_playlist.json";

	@Test
	public void screenLoadsExpandsSavesRefreshesAndCancels() throws Exception {
		// Clears the manager's last playlist, so the screen must read or expand one.
		Audio427048_PlaylistManager.setLastPlaylist(null);
		ScreenHost host = new ScreenHost();
		Audio427048 a = host.start();
		// no file: NOT_LOADED, expanded from the arrays, shown and saved
		List<String> tracks = Arrays.asList(a.getResources().getStringArray(R.array.Audio427048_track_titles));
		assertEquals(tracks, rows(a));
		File file = a.getFileStreamPath(FILE);
		assertTrue(file.exists());
		assertEquals(PlaylistStatus.SAVED, Audio427048_PlaylistManager.readStatus(a));
		Menu menu = shadowOf(a).getOptionsMenu();
		// Refresh has no action view when idle; it gets one only while a refresh runs.
		assertNull(menu.findItem(R.id.refresh).getActionView());

		// the user's modes, then a saved list of its own within a day
		a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		stop(host);
		JSONObject json = read(file);
		json.getJSONArray("items").getJSONObject(0).put("title", "Mine");
		// The timestamp is left as saved, so the file is still fresh; it has a custom first title,
		// order [2,0,1] and repeat ONE_TRACK.
		write(file, json.put("order", new JSONArray(Arrays.asList(2, 0, 1))).put("repeatMode", "ONE_TRACK").toString());
		host = new ScreenHost();
		a = host.start();
		assertEquals(Arrays.asList("Mine", tracks.get(1), tracks.get(2)), rows(a));
		// the order is kept; the screen's stored modes apply over the file's (and are saved again)
		json = read(file);
		assertEquals("[2,0,1]", json.getJSONArray("order").toString());
		// Shuffle and ALL_TRACKS were chosen on the screen, and they win over the file's
		// ONE_TRACK.
		assertEquals(Arrays.asList("SHUFFLE", "ALL_TRACKS"), Arrays.asList(json.get("shuffleMode"), json.get("repeatMode")));

		// refresh: progress while the expansion runs, then the arrays again
		MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
		a.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		host.settle();
		assertNull(refresh.getActionView());
		assertEquals(tracks, rows(a));
		// saved with the screen's modes, in a shuffled play order
		json = read(file);
		assertEquals(Arrays.asList("SHUFFLE", "ALL_TRACKS"), Arrays.asList(json.get("shuffleMode"), json.get("repeatMode")));
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			order.add(json.getJSONArray("order").getInt(i));
		// The shuffled order differs from run to run, so it is sorted and must be a permutation of
		// 0 to 2.
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2), order);

		// a stale file, then an unreadable one, is expanded again
		for (String bad : new String[] { "stale", "{not json" }) {
			stop(host);
			json = read(file).put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
			json.getJSONArray("items").getJSONObject(0).put("title", "Mine");
			write(file, bad.equals("stale") ? json.toString() : bad);
			host = new ScreenHost();
			a = host.start();
			assertEquals(bad, tracks, rows(a));
			assertEquals(PlaylistStatus.SAVED, Audio427048_PlaylistManager.readStatus(a));
		}

		// a cancel stops the refresh's expansion with its status
		a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
		// The refresh's started intent runs on a manager built by hand. CANCEL arrives through
		// onStartCommand before onHandleIntent runs the expansion.
		Intent expand = shadowOf(host.app).getNextStartedService();
		Audio427048_PlaylistManager m = Robolectric.buildService(Audio427048_PlaylistManager.class, expand).create().get();
		m.onStartCommand(new Intent("com.sydario.qoriinter.Audio427048.PlaylistManager.action.CANCEL"), 0, 1);
		m.onHandleIntent(expand);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio427048_PlaylistManager.readStatus(a));
	}

	/** Stops the screen and runs the save its onStop asks for. */
	static void stop(ScreenHost host) {
		// The screen is destroyed too, and settling runs the save requested in onStop.
		host.controller.pause().stop().destroy();
		host.settle();
	}

	static JSONObject read(File file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Only laid-out children are read, which here means the three rows that fit the 480x800 list.
	 */
	private static List<String> rows(Audio427048 a) {
		RecyclerView list = a.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(Audio427048Test.text(list.getChildAt(i).findViewById(R.id.item_title)));
		return titles;
	}
}
