/*
 * Exercises the audio cache under Robolectric. The tests cover AudioCacheMap's eviction, merging
 * and file round trip, and AudioCacheLoader loading a set into AudioCacheService and merging a
 * second set. They check FileDownloader against a loopback HTTP server, refusing a MIME type,
 * rejecting an existing file and cancelling by timestamp. They also cover the service's download
 * start, which needs a network and holds the foreground while a download runs. Broadcasts are
 * recorded into a list and read after the main looper has been idled.
 */
package com.sydario.qoriinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * All the services' extras share this prefix, so X + "FILENAME" is a complete extra key.
     */
    private static final String X = "com.sydario.qoriinter.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recorded broadcasts, in the order they arrive; last() reads the newest.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void resetBroadcasts() {
        ScreenHost.resetBroadcasts();
    }

    /**
     * The actions are rewritten in place: prefix "com.sydario.qoriinter.FileDownloader" with
     * "ERROR" becomes "com.sydario.qoriinter.FileDownloader.broadcast.ERROR", and these full
     * actions are recorded.
     */
    private void listen(String prefix, String... actions) {
        for (int i = 0; i < actions.length; i++) {
            actions[i] = prefix + ".broadcast." + actions[i];
        }
        ScreenHost.record(received, actions);
    }

    // The last broadcast received, after delivering those pending.
    private Intent last() {
        // Local broadcasts reach receivers through the main looper, so idling it first lets
        // pending ones land in the list; an empty list makes get throw.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private String lastAction() {
        String action = last().getAction();
        // Keeps what follows the last dot, so "...broadcast.LOADED" compares as "LOADED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void mapEvictsOldestMergesAndRoundTrips() throws Exception {
        final List<String> told = new ArrayList<String>();
        // The map holds at most two items, and its listener records each removal as the url
        // followed by the deleted flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> told.add(url + " " + deleted));
        File a = null;
        for (String url : Arrays.asList("http://h/a.mp3", "http://h/b.mp3")) {
            // Each url gets a generated name and an empty file at its path, so eviction has a real
            // file to delete; a keeps the first of these files.
            map.setFileName(url, map.generateFileName(url));
            File file = new File(map.getPath(url));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            a = (a == null) ? file : a;
        }
        assertTrue(map.getFileName("http://h/a.mp3").endsWith(".mp3"));
        assertFalse(map.getFileName("http://h/a.mp3").equals(map.getFileName("http://h/b.mp3")));

        // A third item in a map of two evicts the oldest, a.mp3. Its entry and file go, and the
        // listener is told exactly once, with deleted true.
        map.setItemStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        assertFalse(map.containsItem("http://h/a.mp3"));
        assertFalse(a.exists());
        assertEquals(Arrays.asList("http://h/a.mp3 true"), told);
        assertTrue(map.containsItem("http://h/b.mp3") && map.containsItem("http://h/c.mp3"));

        // Merge takes what this set lacks, and what is cached there but not here.
        AudioCacheMap mine = new AudioCacheMap(10, null);
        // For the merge, x is downloaded in both sets, so mine keeps its own name x1. y is only an
        // error here but downloaded in other, so it takes y2. z exists only in other and arrives
        // paused at 42.
        mine.setItemFlag("x", true);
        mine.setFileName("x", "x1");
        mine.setItemStatus("y", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName("x", "x2");
        other.setItemFlag("y", true);
        other.setFileName("y", "y2");
        other.setItemStatusAndProgress("z", 42, CacheItem.Status.PAUSED);
        mine.mergeFrom(other);
        assertEquals("x1", mine.getFileName("x"));
        assertTrue(mine.isDownloaded("y") && mine.getFileName("y").equals("y2"));

        // A write and a read by file name must keep the flags, file names, status and progress, as
        // the checks on x, y and z below show.
        AudioCacheMap.write(app, "set.dat", mine);
        AudioCacheMap read = AudioCacheMap.read(app, "set.dat");
        assertTrue(read.isDownloaded("x") && read.isDownloaded("y") && !read.isDownloaded("z"));
        assertEquals("y2", read.getFileName("y"));
        assertEquals(CacheItem.Status.PAUSED, read.getStatus("z"));
        assertEquals(42, read.getItem("z").progress);
    }

    private Intent loadIntent(String filename) {
        // A load request for the given file with the merge flag set.
        return new Intent().putExtra(X + "FILENAME", filename).putExtra(X + "MERGE_AND_DELETE", true);
    }

    @Test
    public void loaderLoadsOrFindsNothingAndServiceMergesSecondSet() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The service's current set is main.dat with one queued item, and the second set goes to
        // second.dat for the loader to read.
        service.switchCache("main.dat", false);
        service.setItemStatus("http://h/1.mp3", CacheItem.Status.QUEUED);
        AudioCacheMap second = new AudioCacheMap(10, null);
        second.setItemFlag("http://h/2.mp3", true);
        AudioCacheMap.write(app, "second.dat", second);

        listen("com.sydario.qoriinter.AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "ERROR");
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        // onHandleIntent runs on the test thread, so its reply is ready once last() idles the
        // looper.
        loader.onHandleIntent(loadIntent("second.dat"));
        assertEquals("LOADED", lastAction());
        // The LOADED reply repeats the request's merge flag.
        assertTrue(last().getBooleanExtra(X + "MERGE_AND_DELETE", false));
        // Both sets' items now sit in the current set, still under the current name.
        assertTrue(service.isItemDownloaded("http://h/2.mp3") && service.containsItem("http://h/1.mp3"));
        // After the merge the service still holds the map registered as main.dat, and nothing is
        // registered as second.dat.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("main.dat"));
        assertNull(AudioCacheService.getCacheMap("second.dat"));

        // The merged name is marked, so it is not read again even while its file exists.
        AudioCacheMap.write(app, "second.dat", second);
        // Even with second.dat written again, the reply is FILE_NOT_FOUND with that file name; a
        // name with no file gives the same reply.
        loader.onHandleIntent(loadIntent("second.dat"));
        assertEquals("FILE_NOT_FOUND", lastAction());
        assertEquals("second.dat", last().getStringExtra(X + "FILENAME"));
        assertNull(AudioCacheService.getCacheMap("second.dat"));
        loader.onHandleIntent(loadIntent("absent.dat"));
        assertEquals("FILE_NOT_FOUND", lastAction());
    }

    @Test
    public void loadActionAdoptsTheSetItLoads() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemFlag("http://h/3.mp3", true);
        AudioCacheMap.write(app, "other.dat", other);
        // onStartCommand with LOAD_CACHE starts the loader as a separate service, so the started
        // intent is taken from the shadow application and handed to a new loader by hand.
        Intent load = new Intent("com.sydario.qoriinter.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "other.dat");
        // Loaded again, the set is read again.
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(load, 0, 1);
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull(started);
            Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(started);
            // Idling delivers the loader's reply to the service, which then takes other.dat as its
            // current set and holds its downloaded item.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("other.dat", service.currentFileName);
            assertTrue(service.isItemDownloaded("http://h/3.mp3"));
        }
    }

    private static Intent download(String url, File to, long timestamp) {
        // Every request refuses text/html, so the server's .html path must end in an error.
        ArrayList<String> refused = new ArrayList<String>(Arrays.asList("text/html"));
        return new Intent().putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "TIMESTAMP", timestamp).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", refused);
    }

    private static Intent cancel(String url, long timestamp) {
        return new Intent("com.sydario.qoriinter.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", timestamp);
    }

    @Test
    public void downloaderRefusesTypesAndCancelsByTimestamp() throws Exception {
        // 300,000 bytes of 7 go out in two halves of 150,000, with a flush between them.
        final byte[] audio = new byte[300000];
        Arrays.fill(audio, (byte) 7);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 lets the system choose a free port, and base is the loopback address with that
        // port.
        final String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // Paths ending in .html get a 10-byte body typed text/html, and all other paths get
            // the audio typed audio/mpeg.
            byte[] body = html ? new byte[10] : audio;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            // The rest follows a cancel issued while the download runs.
            if (path.startsWith("/slow")) {
                // The cancel is stamped 2000, newer than the slow download's 1000, and it arrives
                // after the first half has been sent, so it must stop a running download.
                downloader.onStartCommand(cancel(base + path, 2000), 0, 9);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.close();
        });
        server.start();
        try {
            listen("com.sydario.qoriinter.FileDownloader", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
            File dir = app.getFilesDir();
            File page = new File(dir, "page");
            // The refused page gives an error whose message names text/html, and no file is left
            // at the target.
            downloader.onHandleIntent(download(base + "/page.html", page, 1));
            assertEquals("ERROR", lastAction());
            assertTrue(last().getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
            assertFalse(page.exists());

            File a = new File(dir, "a");
            downloader.onHandleIntent(download(base + "/a.mp3", a, 1));
            assertEquals("DOWNLOADED", lastAction());
            assertArrayEquals(audio, Files.readAllBytes(a.toPath()));
            // The broadcast just before DOWNLOADED carries total bytes equal to the body's
            // 300,000.
            assertEquals(audio.length, received.get(received.size() - 2).getLongExtra(X + "TOTAL_BYTES", 0));
            // A second download to the same path fails with the file-exists message for that path.
            downloader.onHandleIntent(download(base + "/a.mp3", a, 1));
            assertEquals(app.getString(R.string.error_file_exists, a.getPath()), last().getStringExtra(X + "ERROR_MESSAGE"));

            // A cancel stops the older download of its uri, queued or running, but not a newer one.
            downloader.onStartCommand(cancel(base + "/b.mp3", 100), 0, 1);
            File older = new File(dir, "older");
            File newer = new File(dir, "newer");
            downloader.onHandleIntent(download(base + "/b.mp3", older, 50));
            assertEquals("CANCELLED", lastAction());
            downloader.onHandleIntent(download(base + "/b.mp3", newer, 150));
            assertEquals("DOWNLOADED", lastAction());
            File slow = new File(dir, "slow");
            downloader.onHandleIntent(download(base + "/slow.mp3", slow, 1000));
            assertEquals("CANCELLED", lastAction());
            // The CANCELLED reply names the uri that was cancelled.
            assertEquals(base + "/slow.mp3", last().getStringExtra(X + "FROM_URI"));
            // Cancelled downloads leave no file, and the completed newer one stays.
            assertFalse(older.exists() || slow.exists());
            assertTrue(newer.exists());
        } finally {
            // stop(0) shuts the server without waiting; it sits in finally so that a failed
            // assertion does not leave the server running.
            server.stop(0);
        }
    }

    /**
     * Sets the active network that the connectivity manager reports to a connected or a
     * disconnected Wi-Fi network.
     */
    private void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void downloadNeedsNetworkAndLeavesForegroundWhenDoneOrCached() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = "http://h/net.mp3";
        setConnected(false);
        // With no network, download returns false, starts no service and posts no foreground
        // notification.
        assertFalse(service.download(url, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        setConnected(true);
        // With a network, download starts FileDownloader and puts the service in the foreground
        // with a notification.
        assertTrue(service.download(url, false, false, null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // The downloader's report ends the foreground.
        Intent downloaded = new Intent("com.sydario.qoriinter.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(started);
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isItemDownloaded(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A file already in the cache starts nothing and does not go into the foreground.
        assertTrue(new File(service.getItemPath(url)).createNewFile());
        // When a file already sits at the item's path, download returns true and marks the item
        // READY without starting FileDownloader.
        assertTrue(service.download(url, false, false, null));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
