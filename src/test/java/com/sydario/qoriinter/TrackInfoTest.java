/*
 * Tests the helpers that fetch track details: ShoutcastInfo.parse on status page text,
 * ShoutcastInfoTask against a loopback HTTP server, and AssetTagTask and UrlTagTask against
 * metadata registered with Robolectric's MediaMetadataRetriever shadow. Each task reports through
 * a callback that writes into a one-slot array field. The helpers clear that slot before starting,
 * so a callback that never fires leaves null. run waits for the background work with a timeout and
 * then idles the main looper, where the result, and with it the callback, is delivered.
 */
package com.sydario.qoriinter;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final ShoutcastInfo[] info = new ShoutcastInfo[1];
	private final String[][] tags = new String[1][];

	/**
	 * get returns once the background work is done, but the callback still waits on the main
	 * looper, so the idle is needed before reading the slot.
	 */
	private void run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShoutcastInfo lookUp(String uri) throws Exception {
		// Cleared so that a result left from an earlier lookup can't pass for this one.
		info[0] = null;
		run(new ShoutcastInfoTask(new ShoutcastInfoTask.Callback() {
			@Override
			public void onShoutcastInfo(ShoutcastInfo i) {
				info[0] = i;
			}
		}).execute(uri));
		return info[0];
	}

	private TrackInfoTask.TagCallback tagCallback() {
		// The slot is cleared here as well, so a missing callback shows up as null rather than as
		// the previous tags.
		tags[0] = null;
		return new TrackInfoTask.TagCallback() {
			@Override
			public void onTagsRead(String title, String album, String artist, String year) {
				tags[0] = new String[] { title, album, artist, year };
			}
		};
	}

	@Test
	public void parsesStatusPages() {
		// Six comma-separated numbers come before the song, and the song's HTML entities are
		// decoded.
		ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,30,100,9,128,Band - Song &amp; Co</body></html>");
		assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(info.currentListeners,
				info.streamStatus, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Band - Song & Co", info.getCurrentSong());
		// Commas after the sixth field stay in the song text and don't split it.
		assertEquals("Band, The - One, Two", ShoutcastInfo.parse("0,1,0,0,0,64,Band, The - One, Two").getCurrentSong());
		// An empty trailing field gives an empty song, not the empty instance.
		assertEquals("", ShoutcastInfo.parse("<body>0,0,0,0,0,64,</body>").getCurrentSong());
		// A page with no numbers gives the shared empty instance, which assertSame checks by
		// identity.
		assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>Not found</body></html>"));
		// A single field that isn't a number makes the whole page count as unreadable.
		assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,x,1,1,1,Song"));
		assertEquals("", ShoutcastInfo.empty().getCurrentSong());
	}

	@Test
	public void asksTheStreamServerForItsStatusPage() throws Exception {
		// While page[0] is null, the handler answers 404.
		final String[] page = { null };
		final String[] request = new String[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request[0] = exchange.getRequestURI().toString();
			request[1] = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = page[0] == null ? new byte[0] : page[0].getBytes("UTF-8");
			// In HttpServer a length of -1 means no body at all, while 0 would mean a chunked body
			// of unknown length.
			exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The stream's own path and query aren't used: the test expects the request to go to
		// /7.html on the same host and port.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/live?type=.mp3";
		try {
			page[0] = "<html><body>5,1,8,50,4,96,Artist - Title, Live</body></html>";
			ShoutcastInfo info = lookUp(stream);
			// Checks both the status page path asked for and the User-Agent header sent with it.
			assertEquals(Arrays.asList("/7.html", "Mozilla/5.0"), Arrays.asList(request));
			assertEquals(Arrays.asList(5, 1, 8, 50, 4, 96), Arrays.asList(info.currentListeners,
					info.streamStatus, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
			assertEquals("Artist - Title, Live", info.getCurrentSong());

			page[0] = null;
			// A 404 answer gives the empty instance.
			assertSame(ShoutcastInfo.empty(), lookUp(stream));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped, the failed connection must also give the empty instance and
		// must not throw.
		assertSame(ShoutcastInfo.empty(), lookUp(stream));
	}

	@Test
	public void tagTasksCallBackWithTagsOrNulls() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
		// The shadow looks metadata up by data source, so this key has to match the descriptor,
		// offset and length the task is given.
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "One");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		run(new AssetTagTask(tagCallback()).execute(fd));
		assertArrayEquals(new String[] { "One", "Album", "Artist", "1999" }, tags[0]);

		String url = "http://tracks.test/two.mp3";
		// Registered under the URL with an empty header map, the form the URL task's lookup is
		// expected to match.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Two");
		run(new UrlTagTask(tagCallback()).execute(url));
		// Tags that weren't registered come back as null.
		assertArrayEquals(new String[] { "Two", null, null, null }, tags[0]);

		String bad = "http://tracks.test/bad.mp3";
		// The shadow throws when this source is set, which the task is expected to catch.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
		run(new UrlTagTask(tagCallback()).execute(bad));
		// The slot was cleared to null, so this check also proves that the callback fired, with
		// all four tags null.
		assertArrayEquals(new String[4], tags[0]);
	}
}
