/*
 * Downloads one URL to a local path per intent on the IntentService worker thread. It streams into
 * a sibling .part file and renames that over the target only once the whole body has arrived. A
 * request that does not ask to overwrite an existing file skips the fetch. A non-200 response, or
 * a content type in the request's unacceptable list, ends the request with ERROR before any byte
 * is written. The stopped flag is set by onDestroy on another thread; it lets the read loop end
 * early and turns the outcome into CANCELLED.
 */
package did.chicapps.harrystyles;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * IntentService that fetches FROM_URI into TO_PATH, one intent at a time. It reports through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, or CANCELLED when the service is
 * stopped before the fetch ends, or ERROR with a message. Each broadcast carries FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * PROGRESS is broadcast at most this often while a fetch runs.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Obtained in onCreate, so it is set before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy runs on the main thread while the read loop checks it on the
     * worker thread; once set it is never cleared.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a running loop sees it before its next read and stops.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("did.chicapps.harrystyles.extra.TO_PATH"));
        // OVERWRITE defaults to false, so when the extra is absent and the file exists, DOWNLOADED
        // is reported without any network access.
        if (!intent.getBooleanExtra("did.chicapps.harrystyles.extra.OVERWRITE", false) && file.exists()) {
            // the existing file is kept
            broadcastDownloaded(intent);
            return;
        }
        broadcast(intent, "did.chicapps.harrystyles.FileDownloader.broadcast.DOWNLOADING");

        // The fetch is written beside the file and takes its place only when complete, so a
        // failed fetch leaves an existing file as it was.
        final File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("did.chicapps.harrystyles.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status but 200 becomes an ERROR whose message
            // reads like "HTTP 404 Not Found".
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("did.chicapps.harrystyles.extra.UNACCEPTABLE_MIME_TYPES");
            // The check is skipped when the server sends no content type or the request gives no
            // list.
            if (contentType != null && unacceptable != null) {
                // "text/html; charset=utf-8" is compared as "text/html"
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                // The list must hold lower-case types without parameters, since only the
                // normalized type is looked up.
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be -1
            // while PROGRESS_BYTES keeps growing.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends PROGRESS, because the current time
            // is far past 0.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                // stopped is tested before each read, so a stop that arrives during a blocking
                // read takes effect only when that read returns.
                while (!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final long now = System.currentTimeMillis();
                    // With the 250 ms interval, a chunk at 1000 ms after one reported at 800 ms is
                    // not reported, but one at 1050 ms is; the final chunk may go unreported
                    // before DOWNLOADED.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        final Intent progressIntent = createBroadcast(intent, "did.chicapps.harrystyles.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("did.chicapps.harrystyles.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("did.chicapps.harrystyles.extra.TOTAL_BYTES", totalBytes);
                        broadcaster.sendBroadcast(progressIntent);
                    }
                }
            }
            // A stopped fetch deletes its partial data and never touches the target file.
            if (stopped) {
                part.delete();
                broadcast(intent, "did.chicapps.harrystyles.FileDownloader.broadcast.CANCELLED");
                return;
            }
            // renameTo returns false rather than throwing, so a failed rename is turned into an
            // IOException to reach the same cleanup and ERROR path.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to move " + part + " to " + file);
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL, a failed connection or a read error,
            // removes the partial file; the target keeps its earlier contents.
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            // disconnect runs on every path, including the early returns for a bad status or
            // content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent createBroadcast(Intent request, String action) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FROM_URI", request.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI"));
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.TO_PATH", request.getStringExtra("did.chicapps.harrystyles.extra.TO_PATH"));
        // Copied as given; it is null in the broadcast when the request had none.
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("did.chicapps.harrystyles.extra.AUDIO_CACHE_FILENAME"));
        return broadcastIntent;
    }

    private void broadcast(Intent request, String action) {
        broadcaster.sendBroadcast(createBroadcast(request, action));
    }

    private void broadcastDownloaded(Intent request) {
        final Intent broadcastIntent = createBroadcast(request, "did.chicapps.harrystyles.FileDownloader.broadcast.DOWNLOADED");
        // Only DOWNLOADED carries AUTOPLAY, which is false when the request lacks it.
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.AUTOPLAY", request.getBooleanExtra("did.chicapps.harrystyles.extra.AUTOPLAY", false));
        // hasExtra guards the copy so an absent AUTOPLAY_INTENT stays absent rather than being
        // written as null.
        if (request.hasExtra("did.chicapps.harrystyles.extra.AUTOPLAY_INTENT")) {
            broadcastIntent.putExtra("did.chicapps.harrystyles.extra.AUTOPLAY_INTENT",
                    (android.os.Parcelable) request.getParcelableExtra("did.chicapps.harrystyles.extra.AUTOPLAY_INTENT"));
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent request, String message) {
        final Intent broadcastIntent = createBroadcast(request, "did.chicapps.harrystyles.FileDownloader.broadcast.ERROR");
        // The message is the HTTP status line, the rejected content type, or the exception's
        // toString.
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
