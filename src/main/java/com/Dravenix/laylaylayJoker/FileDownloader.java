/*
 * Runs download requests as AsyncTasks and tracks cancellation by URI in a shared synchronized
 * set, which onStartCommand writes and each download reads while it copies bytes. A download
 * writes into a ".part" file beside the target and renames it only when complete. Each outcome
 * broadcast is sent locally and carries the request's extras, so receivers can match it to a URI.
 */
package com.Dravenix.laylaylayJoker;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request after the other off the main thread. It
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED (on
 * its CANCEL action for the URI) or ERROR (with ERROR_MESSAGE); each broadcast carries the
 * request's extras. A reply of one of the UNACCEPTABLE_MIME_TYPES is refused.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.Dravenix.laylaylayJoker.";
    private static final int PROGRESS_STEP = 64 * 1024;
    /**
     * Holds the URIs of cancel requests; a new request for a URI clears its entry, and the
     * download that ends consumes it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled.add(uri);
        } else {
            // Removing the URI here keeps an earlier cancel from stopping this new request.
            cancelled.remove(uri);
            new Download(intent, startId).execute();
        }
        // The service is not restarted after being killed, so requests in progress then are lost.
        return START_NOT_STICKY;
    }

    private final class Download extends AsyncTask<Void, Void, Void> {
        private final Intent request;
        private final int startId;

        Download(Intent request, int startId) {
            this.request = request;
            this.startId = startId;
        }

        private void broadcast(String name, Intent extras) {
            Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first, so extras passed in for a broadcast override
            // any key of the same name.
            intent.putExtras(request);
            if (extras != null) {
                intent.putExtras(extras);
            }
            broadcaster.sendBroadcast(intent);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
            File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
            File part = new File(target.getPath() + ".part");
            try {
                // An existing target is kept unless OVERWRITE is set; the outcome broadcast below
                // is still sent in that case.
                if (request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) || !target.exists()) {
                    download(uri, target, part);
                }
                // remove both reports and clears the cancel, so a cancel that arrives after the
                // download ends is still reported as CANCELLED.
                if (cancelled.remove(uri)) {
                    broadcast("CANCELLED", null);
                } else {
                    broadcast("DOWNLOADED", null);
                }
            } catch (IOException e) {
                // The part file is removed so a failed transfer never leaves a partial file; if it
                // was never created, nothing is deleted.
                part.delete();
                broadcast("ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
            }
            // Stops the service only if no later start has arrived, so queued requests still run.
            stopSelf(startId);
            return null;
        }

        /**
         * Writes the reply into the part file and, when it is complete and not cancelled, moves
         * it to the target.
         */
        private void download(String uri, File target, File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lowercased: "Text/HTML; charset=UTF-8" becomes
                // "text/html", so refused types must be listed in lower case.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Refused " + type + " from " + uri);
                }
                // This is -1 when the server gives no length, and that value is broadcast as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                broadcast("DOWNLOADING", null);
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long reported = 0;
                    int count;
                    // Cancellation is checked before each read, so a cancel stops the copy after
                    // at most one more buffer.
                    while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Reports about every 64 KiB: with full 8192-byte reads, done reaches
                        // 65536 after eight reads, reported becomes 65536, and the next broadcast
                        // comes at 131072.
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            broadcast("PROGRESS", new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                    // This final report gives the exact byte count, including a tail under 64 KiB
                    // or a file smaller than one step.
                    broadcast("PROGRESS", new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                } finally {
                    out.close();
                    in.close();
                }
                // A cancelled copy is discarded and the target is left unchanged; a failed rename
                // becomes an ERROR and the part file is removed.
                if (cancelled.contains(uri)) {
                    part.delete();
                } else if (!part.renameTo(target)) {
                    throw new IOException("Cannot write " + target);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
