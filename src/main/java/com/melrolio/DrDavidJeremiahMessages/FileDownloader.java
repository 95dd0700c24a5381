package com.melrolio.DrDavidJeremiahMessages;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR with the intent's extras. An intent with no action is a
 * download; CANCEL stops the download of its FROM_URI at once.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.example.sermonplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.sermonplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.sermonplayer.extra.";

    // Downloads queued or running: from uri -> to path.
    private final Map<String, String> active = new ConcurrentHashMap<>();
    // Queued or running downloads that were cancelled and have not stopped yet.
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel acts at once instead
     * of waiting behind the download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String from_uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (CANCEL.equals(intent.getAction())) {
                if (from_uri != null) {
                    // A download not queued here is only reported cancelled; a queued or running
                    // one is marked so it stops, and its partial file goes.
                    String to_path = active.remove(from_uri);
                    if (to_path != null) {
                        cancelled.add(from_uri);
                        // The file is deleted here, and again by the worker when it stops, because
                        // it may still be writing.
                        new File(to_path).delete();
                    }
                    Intent result = broadcastIntent("CANCELLED", intent);
                    // TO_PATH is null when no download of that uri was queued or running.
                    result.putExtra(EXTRA + "TO_PATH", to_path);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                }
            } else if (intent.getAction() == null && from_uri != null) {
                String to_path = intent.getStringExtra(EXTRA + "TO_PATH");
                if (to_path != null) {
                    // A second request for the same uri replaces the path, and the earlier
                    // request's cleanup leaves the new entry alone.
                    active.put(from_uri, to_path);
                }
            }
        }
        // The cancel goes through the queue too (onHandleIntent skips it), so the service stops
        // once its last start id is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels pass through the queue only to keep the start ids in step; they do no work here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from_uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String to_path = intent.getStringExtra(EXTRA + "TO_PATH");
        if (from_uri == null || to_path == null) {
            return;
        }
        // Cancelled while queued: CANCELLED was already sent.
        if (cancelled.remove(from_uri)) {
            return;
        }

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.sendBroadcast(broadcastIntent("DOWNLOADING", intent));

        File file = new File(to_path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            // Thirty seconds each to connect and for every read; a stalled read also delays the
            // cancel check.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status but 200 is an error, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // "Text/HTML; charset=utf-8" becomes "text/html" before it is compared with the
                // list.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }

            // The length is -1 when the server does not send one, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            boolean stopped = false;
            // FileOutputStream truncates any earlier file at the path.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one buffer; the
                    // bytes just read are dropped.
                    if (cancelled.contains(from_uri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // At most two progress broadcasts a second, each one updates the notification.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = broadcastIntent("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            // This second check catches a cancel that came after the last read, so no DOWNLOADED
            // follows a CANCELLED.
            if (stopped || cancelled.contains(from_uri)) {
                cancelled.remove(from_uri);
                file.delete();
            } else {
                broadcaster.sendBroadcast(broadcastIntent("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            file.delete();
            // A failure after a cancel sends no ERROR, since CANCELLED was already sent.
            if (!cancelled.remove(from_uri)) {
                Intent error = broadcastIntent("ERROR", intent);
                error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                broadcaster.sendBroadcast(error);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This removes the entry only while it still maps to this path, so a newer request for
            // the same uri stays cancellable.
            active.remove(from_uri, to_path);
        }
    }

    /**
     * Returns a broadcast of the action carrying the extras of the request (FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
     */
    private Intent broadcastIntent(String action, Intent request) {
        // The action is BROADCAST plus the name, e.g. "...FileDownloader.broadcast.PROGRESS".
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, including ones this service never reads.
        intent.putExtras(request);
        return intent;
    }
}
