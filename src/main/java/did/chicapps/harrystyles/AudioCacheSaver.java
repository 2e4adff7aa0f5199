/*
 * Saves a registered cache map to disk on a background worker. Each intent names a file, the map
 * registered under that name is written to the app's private file of the same name, and the
 * outcome goes out as a local broadcast. The service enters the foreground in onCreate, before any
 * intent is handled.
 */
package did.chicapps.harrystyles;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * IntentService, started in the foreground, that writes the cache map registered under FILENAME
 * (AudioCacheService.getCacheMap) to the app's private file of that name. It broadcasts SAVED or
 * ERROR locally with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
        String action = "did.chicapps.harrystyles.AudioCacheSaver.broadcast.ERROR";
        // A name with no registered map is reported as ERROR and the file is left untouched, since
        // there is nothing to write.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                // writeTo copies the items under the map's lock before writing, so other threads
                // may keep changing the map while the file is being written.
                map.writeTo(getFileStreamPath(filename));
                action = "did.chicapps.harrystyles.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILENAME", filename);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
