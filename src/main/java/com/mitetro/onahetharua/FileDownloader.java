/*
 * Downloads one URI per intent over HttpURLConnection, queued on the IntentService worker, and
 * reports each stage by local broadcast: DOWNLOADING, a PROGRESS per buffer, then DOWNLOADED,
 * CANCELLED or ERROR. Cancellation works through the shared cancelledUris set. onStartCommand adds
 * the URI on the main thread as soon as a cancel arrives, the worker checks the set before
 * starting and after each read, and the cancel intent, handled after the download, removes the URI
 * again. Data goes to a .part file, which is renamed to the target only when the download is
 * complete and is deleted on cancel or error.
 */
package com.mitetro.onahetharua;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into a temp file beside TO_PATH, then renames it to TO_PATH. Every broadcast
 * carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mitetro.onahetharua.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mitetro.onahetharua.FileDownloader.broadcast.";

    /**
     * URIs whose downloads are cancelled, queued or running. A cancel intent, handled after the
     * download it cancels, removes its URI again.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a download that is
     * queued or running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This is done here rather than in onHandleIntent because the worker handles one
            // intent at a time, so a cancel queued behind its download would be seen only after
            // that download finished.
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By this point any download of this URI queued before the cancel has been handled, so
            // the URI is cleared and a later download of it can run.
            cancelledUris.remove(fromUri);
            return;
        }

        final File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Example: TO_PATH /x/song.mp3 downloads into /x/song.mp3.part, so a partial file never
        // sits at the target path.
        final File tempFile = new File(toFile.getPath() + ".part");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mitetro.onahetharua.extra.UNACCEPTABLE_MIME_TYPES");

        // A download cancelled while it is still queued stops here, without opening a connection.
        if (cancelledUris.contains(fromUri)) {
            broadcastManager.sendBroadcast(localIntent(intent, "CANCELLED"));
            return;
        }

        broadcastManager.sendBroadcast(localIntent(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.mitetro.onahetharua.extra.ACCEPT_HEADER"));

            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();

            // getResponseCode sends the request; any status outside 200 to 299 becomes an
            // IOException such as HTTP 404 followed by the server's reason text.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            // Parameters are stripped and case is folded before comparing, so text/HTML;
            // charset=UTF-8 becomes text/html. The list therefore has to hold lowercase types.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            // This is -1 when the length is unknown or larger than Integer.MAX_VALUE, and
            // receivers get that value as TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[65536];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read, so a cancel takes effect at the next buffer of up
                    // to 64 KiB, and the data just read is not written.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // One broadcast per buffer written, with progressBytes as the running total.
                    broadcastManager.sendBroadcast(localIntent(intent, "PROGRESS")
                            .putExtra("com.mitetro.onahetharua.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.mitetro.onahetharua.extra.TOTAL_BYTES", totalBytes));
                }
            }

            // Checked again after the streams close, because the loop also ends at the end of the
            // data, and a cancel that lands after the last read must still discard the file.
            if (cancelledUris.contains(fromUri)) {
                tempFile.delete();
                broadcastManager.sendBroadcast(localIntent(intent, "CANCELLED"));
            }
            else if (tempFile.renameTo(toFile)) {
                broadcastManager.sendBroadcast(localIntent(intent, "DOWNLOADED"));
            }
            else {
                // renameTo reports failure by returning false, so the failure is turned into an
                // exception here to reach the error path.
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
        }
        catch (IOException e) {
            // Runs for every failure, including a failed rename; the ERROR broadcast carries the
            // exception's message.
            tempFile.delete();
            broadcastManager.sendBroadcast(localIntent(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent localIntent(final Intent intent, final String name) {
        final Intent localIntent = new Intent(BROADCAST_PREFIX + name);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the starting intent are copied, so receivers can match each broadcast to
        // its download by EXTRA_FROM_URI and EXTRA_TO_PATH.
        localIntent.putExtras(intent);

        return localIntent;
    }
}
