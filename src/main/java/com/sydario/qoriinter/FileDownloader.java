/*
 * An IntentService worker that handles one request at a time. Each download intent is checked for
 * its uri and path, for an earlier cancel and for an existing file, then streamed over HTTP into
 * the target file while progress broadcasts are throttled. Cancels skip the queue: onStartCommand
 * records a time in cancelTimes, and the worker polls it before connecting and after each read.
 * Every result goes out through createResult as a local broadcast that echoes the request's uri,
 * path and cache file name, so listeners can match it to their request.
 */
package com.sydario.qoriinter;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts. The CANCEL action stops the downloads of its uri that
 * were started at or before its TIMESTAMP, queued or running, and leaves no partial file.
 */
public class FileDownloader extends IntentService {

    // Time of the latest cancel request, by uri. Written on the main thread, read by the worker.
    static final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    // Least time between two PROGRESS broadcasts.
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The name given to the superclass labels its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a download that is
     * queued or already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL intents are inspected here; every intent, cancels included, still reaches
        // the queue through super, where onHandleIntent ignores the cancels.
        if ((intent != null) && "com.sydario.qoriinter.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it reaches every
                // download of the uri started until now.
                cancelTimes.put(uri, intent.getLongExtra("com.sydario.qoriinter.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download is cancelled when it started at or before the latest cancel of its uri; with a
     * cancel at 1000, a download stamped 900 stops while one stamped 1100 runs.
     */
    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand.
        if ((intent == null) || "com.sydario.qoriinter.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra("com.sydario.qoriinter.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.sydario.qoriinter.extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, which is at or before any cancel time, so any recorded
        // cancel of this uri stops such a download.
        long timestamp = intent.getLongExtra("com.sydario.qoriinter.extra.TIMESTAMP", 0);

        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            sendError(intent, getString(R.string.error_download_failed, fromUri));
            return;
        }

        // Checked before connecting, so a download cancelled while queued opens no connection.
        if (isCancelled(fromUri, timestamp)) {
            send(createResult(intent, "com.sydario.qoriinter.FileDownloader.broadcast.CANCELLED"));
            return;
        }

        File file = new File(toPath);
        // An existing file is only replaced when OVERWRITE is true.
        if (file.exists() && !intent.getBooleanExtra("com.sydario.qoriinter.extra.OVERWRITE", false)) {
            sendError(intent, getString(R.string.error_file_exists, toPath));
            return;
        }

        HttpURLConnection connection = null;
        // written marks that the target file was opened, so the finally block knows there may be a
        // partial file to remove; complete is set only after the streams close without a cancel.
        boolean written = false;
        boolean cancelled = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.sydario.qoriinter.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // Any status but 200, redirects and 206 included, ends as an ERROR; the finally block
            // still disconnects, and no file has been opened yet.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.error_download_failed, "HTTP " + responseCode));
                return;
            }

            // The content type without its parameters, such as "; charset=UTF-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sydario.qoriinter.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                // For example "Text/HTML; charset=UTF-8" becomes "text/html", so the list must
                // hold lower-case types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, getString(R.string.error_download_type, mimeType));
                    return;
                }
            }

            // -1 when the server sends no length; it is passed on unchanged in TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            send(createResult(intent, "com.sydario.qoriinter.FileDownloader.broadcast.DOWNLOADING"));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Set only once the output stream exists, so an error before this line leaves any
            // existing file in place.
            written = true;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
                long nextProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The chunk just read is dropped, not written, once a cancel has arrived.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = SystemClock.elapsedRealtime();
                    // At most one PROGRESS per PROGRESS_INTERVAL_MS: a chunk at 1200 ms sends and
                    // sets the next time to 1700, so chunks before 1700 send none.
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MS;
                        Intent progress = createResult(intent, "com.sydario.qoriinter.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.sydario.qoriinter.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.sydario.qoriinter.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                // The streams are closed even when a read or write throws; the IOException then
                // reaches the catch below.
                out.close();
                in.close();
            }
            complete = !cancelled;
        } catch (IOException e) {
            // The ERROR goes out here, before the finally block deletes the partial file.
            sendError(intent, getString(R.string.error_download_failed, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // No partial file is left after a cancel or an error.
            if (written && !complete) {
                // A cancelled or failed download loses whatever was written; when it overwrote a
                // file, the old contents are already gone because the output stream truncated it.
                file.delete();
            }
        }

        // complete and cancelled never both hold; after an error both are false and only the ERROR
        // was sent.
        if (complete) {
            Intent downloaded = createResult(intent, "com.sydario.qoriinter.FileDownloader.broadcast.DOWNLOADED");
            downloaded.putExtra("com.sydario.qoriinter.extra.AUTOPLAY", intent.getBooleanExtra("com.sydario.qoriinter.extra.AUTOPLAY", false));
            // The autoplay PendingIntent is copied only when present, so listeners can tell when
            // it is absent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sydario.qoriinter.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra("com.sydario.qoriinter.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            send(downloaded);
        }
        else if (cancelled) {
            send(createResult(intent, "com.sydario.qoriinter.FileDownloader.broadcast.CANCELLED"));
        }
    }

    // A result broadcast carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request.
    private static Intent createResult(Intent request, String action) {
        Intent result = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.sydario.qoriinter.extra.FROM_URI", request.getStringExtra("com.sydario.qoriinter.extra.FROM_URI"));
        result.putExtra("com.sydario.qoriinter.extra.TO_PATH", request.getStringExtra("com.sydario.qoriinter.extra.TO_PATH"));
        result.putExtra("com.sydario.qoriinter.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.sydario.qoriinter.extra.AUDIO_CACHE_FILENAME"));
        return result;
    }

    private void sendError(Intent request, String message) {
        Intent error = createResult(request, "com.sydario.qoriinter.FileDownloader.broadcast.ERROR");
        error.putExtra("com.sydario.qoriinter.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        // Broadcasts stay inside this app's process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
