/*
 * Runs the screen's cache menu end to end against a real loopback HTTP server: it downloads, plays
 * from the cache, cancels mid-transfer, rejects an HTML page and removes a file. Each cache
 * STATUS_CHANGE broadcast is recorded as "url status", so the order of statuses can be checked per
 * URL. Before the screen starts, the test writes the playlist file and the screen's own cache set.
 * At the end the cache service is destroyed and started again, to show that the set, including its
 * failed and cancelled entries, survives.
 */
package com.sydario.qoriinter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
	/**
	 * X is the extra-name prefix of the status broadcasts. OLD is only marked as downloaded in the
	 * screen's own cache file and is never fetched.
	 */
	private static final String X = "com.sydario.qoriinter.extra.", OLD = "http://old.invalid/x.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each entry is "<url> <status>", in the order the receiver saw them.
	 */
	private final List<String> seen = new ArrayList<>();

	/**
	 * The group and the id (the track index) are what the screen's context menu handler receives.
	 * In this test group 12 downloads, 11 plays, 13 cancels and 19 removes.
	 */
	private static MenuItem item(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	/**
	 * The trailing space in the prefix keeps one URL from matching a longer URL that starts with
	 * it; the statuses come back in arrival order.
	 */
	private List<String> statuses(String url) {
		List<String> list = new ArrayList<>();
		for (String s : seen)
			if (s.startsWith(url + " "))
				list.add(s.substring(url.length() + 1));
		return list;
	}

	/**
	 * Installs a Wi-Fi active network that is either connected or disconnected, which decides
	 * whether a download may start.
	 */
	private void setConnected(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void screenDownloadsPlaysCancelsRemovesAndKeepsTheCacheSet() throws Exception {
		// The server sends the first 4 of these 20 bytes, flushes, then sends the rest, so a
		// cancel can land mid-transfer.
		final byte[] audio = "ID3 some audio bytes".getBytes("UTF-8");
		final Audio427048[] screen = new Audio427048[1];
		final FileDownloader canceller = Robolectric.buildService(FileDownloader.class).create().get();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// .html paths get text/html, and that response ends in ERROR; every other path gets
			// audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			OutputStream out = exchange.getResponseBody();
			out.write(audio, 0, 4);
			out.flush();
			// Cancelled from the screen while the download runs; the CANCEL reaches the downloader.
			if (path.startsWith("/slow")) {
				screen[0].onContextItemSelected(item(13, 2));
				canceller.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			}
			out.write(audio, 4, audio.length - 4);
			out.close();
		});
		server.start();
		String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
		String[] urls = { base + "/a.mp3", base + "/b.mp3", base + "/slow.mp3", base + "/page.html" };
		try {
			Playlist.Builder builder = new Playlist.Builder(app);
			builder.id = "Audio427048/playlist_0";
			builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			builder.repeatMode = Playlist.RepeatMode.OFF;
			String[] types = { "FILE", "FILE", "FILE", "FILE" };
			// Saved under the name the screen loads, so its four rows are these URLs.
			new Playlist.Persister(builder.setTracks(urls, urls, urls, types).build()).save(app, "Audio427048_playlist.json");
			AudioCacheMap own = new AudioCacheMap(10, null);
			own.setItemFlag(OLD, true);
			AudioCacheMap.write(app, "Audio427048_cache.dat", own);

			AudioCacheService.registerCache("audio_cache.dat", null);
			// Running AsyncTasks inline on the calling thread makes their work finish within the
			// call.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			final List<DataSource> sources = new ArrayList<>();
			// Records each data source so the test can check that playback used the cached file
			// path.
			ShadowMediaPlayer.setMediaInfoProvider(ds -> {
				sources.add(ds);
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			});

			ScreenHost host = new ScreenHost();
			IntentFilter filter = new IntentFilter("com.sydario.qoriinter.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					seen.add(intent.getStringExtra(X + "FILE") + " " + intent.getStringExtra(X + "STATUS"));
				}
			}, filter);
			Audio427048 a = screen[0] = host.start();
			AudioCacheService cache = host.cacheService;
			// The screen's own set is merged into the shared one and its file deleted.
			assertTrue(cache.isItemDownloaded(OLD));
			assertFalse(app.getFileStreamPath("Audio427048_cache.dat").exists());

			// While offline, download starts no service and adds no item.
			setConnected(false);
			a.onContextItemSelected(item(12, 0));
			assertNull(shadowOf(app).getNextStartedService());
			assertFalse(cache.containsItem(urls[0]));
			setConnected(true);

			a.onContextItemSelected(item(12, 0));
			// A foreground notification is up while the download runs; after settling it is
			// stopped.
			assertNotNull(shadowOf(cache).getLastForegroundNotification());
			host.settle();
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(urls[0]));
			File file = new File(cache.getItemPath(urls[0]));
			assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
			assertTrue(shadowOf(cache).isForegroundStopped());

			// Group 11 downloads track 1 and then plays it from the local file, not as a stream.
			a.onContextItemSelected(item(11, 1));
			host.settle();
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(urls[1]));
			assertEquals(AudioService.State.Playing, host.audioService.getState());
			assertEquals(urls[1], host.audioService.getCurrentItem().uri);
			assertFalse(host.audioService.isStreaming());
			assertTrue(sources.contains(DataSource.toDataSource(cache.getItemPath(urls[1]))));

			a.onContextItemSelected(item(12, 2));
			host.settle();
			// Only the last status is checked, because the statuses before it depend on when the
			// cancel lands.
			assertEquals("CANCELLED", statuses(urls[2]).get(statuses(urls[2]).size() - 1));
			assertFalse(new File(cache.getItemPath(urls[2])).exists());

			a.onContextItemSelected(item(12, 3));
			host.settle();
			assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(urls[3]));
			assertFalse(new File(cache.getItemPath(urls[3])).exists());

			// Removal deletes the file and puts the item back to READY, keeping it in the set.
			a.onContextItemSelected(item(19, 0));
			host.settle();
			assertFalse(file.exists());
			assertFalse(cache.isItemDownloaded(urls[0]));
			assertEquals(CacheItem.Status.READY, cache.getItem(urls[0]).status);
			assertTrue(shadowOf(cache).isForegroundStopped());

			// Stopped, the unbound service goes and saves the set; a new start loads it back.
			host.controller.pause().stop();
			cache.onDestroy();
			host.settle();
			AudioCacheService.registerCache("audio_cache.dat", null);
			ScreenHost next = new ScreenHost();
			next.start();
			AudioCacheService loaded = next.cacheService;
			assertTrue(loaded.isItemDownloaded(OLD) && loaded.isItemDownloaded(urls[1]));
			assertFalse(loaded.isItemDownloaded(urls[0]));
			assertEquals(CacheItem.Status.READY, loaded.getItem(urls[0]).status);
			assertEquals(CacheItem.Status.CANCELLED, loaded.getItem(urls[2]).status);
			assertEquals(CacheItem.Status.ERROR, loaded.getItem(urls[3]).status);
		} finally {
			// Stops the server at once, even when an assertion failed.
			server.stop(0);
		}
	}
}
