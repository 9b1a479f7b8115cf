/*
 * Queues download requests on the IntentService worker thread, streams each address into a ".part"
 * file next to the target and renames it only when it is complete. Cancel intents are read in
 * onStartCommand on the main thread, before they are queued, so they can stop a download that is
 * already running. The worker checks the shared cancelledAt map before it starts, before it writes
 * each buffer and after the last read. Every broadcast carries the request's own extras, so a
 * receiver can tell which request it concerns.
 */
package com.briritra.hanishakir;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one address to a file per request, one request at a time, and reports DOWNLOADING,
 * PROGRESS and then exactly one of DOWNLOADED, CANCELLED or ERROR as local broadcasts. A CANCEL
 * acts at once on the requests for its address made before it.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.briritra.hanishakir.extra.";
    private static final String BROADCAST = "com.briritra.hanishakir.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.briritra.hanishakir.FileDownloader.action.CANCEL";

    /** For each address, when its downloads were last cancelled. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // A cancel without a TIMESTAMP stores Long.MAX_VALUE, which cancels every request for
            // that address, including requests sent after it.
            cancelledAt.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancelledAt.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request is cancelled when the cancel is no older than it: a request stamped 100 is
        // stopped by a cancel at 150 but not by one at 90. A request without a TIMESTAMP counts as
        // 0.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Only intents without an action are downloads; the CANCEL intents that
        // super.onStartCommand also queues end here.
        if (request == null || request.getAction() != null) {
            return;
        }
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes into this file first, and only renameTo creates the target, so the target
        // never appears half written.
        File part = new File(to.getPath() + ".part");
        if (isCancelled(request)) {
            report(request, "CANCELLED", new Intent());
            return;
        }
        report(request, "DOWNLOADING", new Intent());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (request.hasExtra(EXTRA + "ACCEPT_HEADER")) {
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(from + ": HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Content-type parameters are dropped before the match, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(from + ": " + type);
            }
            // This is -1 when the server sends no length, and receivers then get TOTAL_BYTES of
            // -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            to.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Because the check comes before the write, a cancel takes effect at the next
                    // buffer of up to 16384 bytes.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
                    report(request, "PROGRESS", progress);
                }
            }
            // This also catches a cancel that arrives after the last read, so a cancelled request
            // never reports DOWNLOADED.
            if (isCancelled(request)) {
                part.delete();
                report(request, "CANCELLED", new Intent());
            } else if (!part.renameTo(to)) {
                throw new IOException("Cannot write " + to);
            } else {
                report(request, "DOWNLOADED", new Intent());
            }
        } catch (IOException e) {
            part.delete();
            report(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Echoes the request's extras, with those of details, in a broadcast of the given kind. */
    private void report(Intent request, String kind, Intent details) {
        Intent intent = new Intent(BROADCAST + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtras(details);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
