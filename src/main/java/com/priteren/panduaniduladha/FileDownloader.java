/*
 * onStartCommand runs on the main thread for every intent and records cancel times at once.
 * onHandleIntent then works through the queued requests one at a time on a single worker thread.
 * The download loop checks isCancelled after each read, against the map of cancel times and the
 * stopped flag, so a cancel takes effect while a download is running. Data goes to a .part file
 * that is renamed to the target only after the whole body has arrived. Each outcome goes out as a
 * local broadcast built by result, which echoes the request's extras.
 */
package com.priteren.panduaniduladha;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. A CANCEL request stops the
 * downloads of its URI that were requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Senders and receivers must use these action, broadcast and extra names exactly as written.
     */
    private static final String ACTION_CANCEL = "com.example.panduaniduladha.FileDownloader.action.CANCEL";
    /**
     * A broadcast's action is this text plus the event name, for example the prefix followed by
     * PROGRESS.
     */
    private static final String BROADCAST = "com.example.panduaniduladha.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.panduaniduladha.extra.";
    /** Least time between two progress broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Time of the latest cancel request per URI. */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /** Set when the service is stopped, which cancels the running download. */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are noted here, on the main thread, since the worker is busy with the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stamped with the current time, and a later cancel for
            // the same URI replaces the earlier one; the map is concurrent because the worker
            // thread reads it while this thread writes.
            String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromURI != null)
                cancelRequests.put(fromURI,
                        intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is queued like any other, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The volatile flag makes the worker's next isCancelled return true, which aborts the
        // running download.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP reads as 0, so any recorded cancel for its URI cancels it.
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromURI == null || fromURI.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(intent, "No URI or path to download");
            return;
        }
        // Example: with a cancel stamped 1000, a request stamped 900 is cancelled, while one
        // stamped 1100 downloads.
        if (isCancelled(fromURI, requestTime)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File target = new File(toPath);
        // Writing to the .part file keeps a half-written file from ever appearing at toPath.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            // The connection waits up to 15 s to connect and up to 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            // Any status outside 200 to 299 ends the request as ERROR before a file is created.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // getContentLength returns -1 when the length is unknown, which becomes 0, so
            // receivers get TOTAL_BYTES 0 in that case.
            long total = Math.max(connection.getContentLength(), 0);
            long current = 0;
            long lastProgressMillis = 0;
            File folder = target.getParentFile();
            // The result of mkdirs is not checked; if the folder is still missing,
            // FileOutputStream throws, and the IOException ends in ERROR.
            if (folder != null)
                folder.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // A cancel is checked before each chunk is written; breaking out leaves a
                    // partial .part file, which the check after the loop deletes.
                    if (isCancelled(fromURI, requestTime))
                        break;
                    out.write(buffer, 0, count);
                    current += count;
                    long now = System.currentTimeMillis();
                    // lastProgressMillis starts at 0, so the first chunk always broadcasts; after
                    // that at most one PROGRESS goes out every 250 ms, for example at about 0, 250
                    // and 500 ms.
                    if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressMillis = now;
                        broadcastProgress(intent, current, total);
                    }
                }
            }
            if (isCancelled(fromURI, requestTime)) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // One final PROGRESS is always sent, so receivers see the full byte count even when
            // the last chunks fell inside the throttle window.
            broadcastProgress(intent, current, total);
            // An existing target is removed before the rename, so if renameTo then fails the old
            // file is gone as well and ERROR is broadcast.
            if (target.exists())
                target.delete();
            if (!partFile.renameTo(target))
                throw new IOException("Unable to write " + toPath);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, including a failed rename, removes the partial file and
            // reports e.toString() as the message.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Whether the download, requested at requestTime, was cancelled or the service stopped. */
    private boolean isCancelled(String fromURI, long requestTime) {
        Long cancelTime = cancelRequests.get(fromURI);
        // Cancelled means the service is stopping, or a cancel for this URI was stamped at or
        // after the request time.
        return stopped || (cancelTime != null && cancelTime >= requestTime);
    }

    /** Whether the media type of the content type is in the list, ignoring case and parameters. */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null)
            return false;
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html", which matches a list entry of "
        // text/html ".
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : unacceptable) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    private void broadcastProgress(Intent request, long current, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", current);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, event));
    }

    /** A broadcast of the event echoing the request's URI, path, autoplay and cache file. */
    private static Intent result(Intent request, String event) {
        // Echoing the request's extras lets receivers tell which download an event belongs to;
        // AUTOPLAY_INTENT is copied only when present.
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
