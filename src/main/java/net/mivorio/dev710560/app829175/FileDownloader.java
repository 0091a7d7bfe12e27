/*
 * Background download service: each queued intent names a source URI and a destination path, and
 * onHandleIntent fetches it through HttpDownloadHelper into a file. It reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED through local broadcasts that copy the request's
 * extras. Intents are handled one at a time on the IntentService worker thread, while cancel
 * requests are examined in onStartCommand on the main thread. For that reason the cancel flag,
 * current URI, timestamp and active callback are volatile fields shared between the two.
 * broadcastManager must be set in onCreate before any of this runs.
 */
package net.mivorio.dev710560.app829175;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * Callback of the download in progress, kept here so onStartCommand and onDestroy can flag it
     * cancelled from another thread.
     */
    volatile DownloadManager downloadManager;

    /**
     * Set by a matching cancel or by onDestroy; read after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the request being handled, 0 when absent; onStartCommand uses it to
     * ignore cancels older than this request.
     */
    private volatile long timestamp;
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded or already existing file, or null when fromUri or toPath is null or
     * an IOException occurs, in which case an ERROR broadcast has already been sent.
     */
    private File
    downloadFile(final @Nullable String fromUri, final @Nullable String toPath, final @Nullable String acceptHeader,
                 final @Nullable Collection<String> unacceptableMimeTypes, final boolean overwrite,
                 final @Nullable Intent intent) {
        if (fromUri != null && toPath != null) {

            // If path specifies a directory, attempt to guess filename
            File destFile = new File(toPath);
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // Only IOException is caught below, so this exception propagates out of
                    // onHandleIntent.
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }

            // If file already exists and we don't want to overwrite it, just return it
            if (overwrite || !destFile.exists()) {
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock wifiLock =
                        wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in the finally block frees
                        // the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (final UnsupportedOperationException e) {
                            // wifiLock.acquire can throw UnsupportedOperationException on some ROMs
                            e.printStackTrace();
                        }
                    }
                    // Broadcast that download is about to start.
                    final String toPathAbsolute = destFile.getAbsolutePath();
                    // Listeners receive the request's extras plus the source URI and the resolved
                    // absolute destination path.
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
                    broadcast.putExtra("net.mivorio.dev710560.app829175.extra.TO_PATH", toPathAbsolute);
                    broadcastManager.sendBroadcast(broadcast);

                    // Do the actual downloading
                    final DownloadManager callback = new DownloadManager(fromUri, new Intent(intent));
                    // Published before the connection opens, so a cancel arriving during the
                    // transfer reaches this callback.
                    downloadManager = callback;
                    // A cancellation requested before the callback was published still applies.
                    if (cancelled) {
                        callback.cancelled = true;
                    }
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection =
                            HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    // When openConnection returns null nothing is fetched, yet destFile is still
                    // returned below.
                    if (connection != null) {
                        if (unacceptableMimeTypes != null
                                && HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // Thrown as an IOException so it takes the same ERROR broadcast path
                            // as network failures, with this text as ERROR_MESSAGE.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloadHelper.download(connection, destFile, callback);
                    }
                    return destFile;
                } catch (final IOException e) {
                    e.printStackTrace();
                    // Broadcast the error
                    broadcastError(fromUri, e.getMessage(), intent);
                    return null;
                } finally {
                    // Checking isHeld covers the case where acquire threw and the lock was never
                    // taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return destFile;
            }
        }
        return null;
    }

    /**
     * Copies every extra of the given intent, then sets FROM_URI; when called from onStartCommand
     * with a cancel intent, this puts in the URI of the running download.
     */
    private void broadcastCancelled(final String fromUri, final Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Progress callback for one download: the helper supplies the total size and asks how often to
     * report, and each onProgress result is this download's cancel flag.
     */
    private final class DownloadManager implements HttpDownloadHelper.DownloadCallback {

        private Intent originalIntent;
        volatile boolean cancelled;
        private String sourceUri;
        private long totalBytes;

        DownloadManager(final String uri, final Intent intent) {
            sourceUri = uri;
            originalIntent = intent;
        }

        @Override
        public final int
        getProgressInterval() {
            // Larger of 5% of the total and 2097152: a total of 100000000 gives 5000000, while
            // 10000000 gives 500000, which is raised to 2097152. Before setTotalBytes is called,
            // the total is 0 and the result is 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the flag is returned as
            // the result.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", sourceUri);
                broadcast.putExtra("net.mivorio.dev710560.app829175.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("net.mivorio.dev710560.app829175.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Also called for missing parameters, where fromUri may be null.
     */
    private void broadcastError(final String fromUri, final String message, final Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev710560.app829175.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void
    onCreate() {
        super.onCreate();
        // Needed by every broadcast in onStartCommand and onHandleIntent, so it is created here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
    onDestroy() {
        // Flags both the service and the running callback, so the callback's next onProgress
        // returns true without broadcasting.
        cancelled = true;
        if (downloadManager != null) {
            downloadManager.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void
    onHandleIntent(final Intent intent) {
        // Cancel requests are handled in onStartCommand and carry no download.
        if ("net.mivorio.dev710560.app829175.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.FROM_URI");
        // Stays 0 when the request carries no timestamp, so any cancel naming this URI then
        // applies.
        timestamp = intent.getLongExtra("net.mivorio.dev710560.app829175.extra.TIMESTAMP", 0);
        // Download
        String destUri = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("net.mivorio.dev710560.app829175.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev710560.app829175.extra.OVERWRITE", true);
        if (sourceUri == null || destUri == null) {
            // A missing required extra leads only to an ERROR broadcast.
            broadcastError(sourceUri, this.getString(R.string.error_invalid_parameters), intent);
        } else {
            File result = downloadFile(sourceUri, destUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Notify subscribers of the results
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (result != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev710560.app829175.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("net.mivorio.dev710560.app829175.extra.FROM_URI", sourceUri);
                broadcast.putExtra("net.mivorio.dev710560.app829175.extra.TO_PATH", result.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int
    onStartCommand(final Intent intent, int flags, int startId) {
        // Check for cancellation request
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev710560.app829175.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.mivorio.dev710560.app829175.extra.FROM_URI");
                long timestamp = intent.getLongExtra("net.mivorio.dev710560.app829175.extra.TIMESTAMP", 0);
                // A cancel is ignored only when both timestamps are set and the cancel's is older:
                // with a current 200, a cancel of 150 is ignored, while 250 or 0 applies.
                boolean timestampMatches = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // A null FROM_URI cancels whatever download is running; otherwise it must equal
                // the current sourceUri.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampMatches)) {
                    cancelled = true;
                    if (downloadManager != null) {
                        downloadManager.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still handed on and queued; onHandleIntent then
        // returns early for cancels.
        return super.onStartCommand(intent, flags, startId);
    }
}
