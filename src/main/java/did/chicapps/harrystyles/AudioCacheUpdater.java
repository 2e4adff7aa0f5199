package did.chicapps.harrystyles;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * IntentService, started in the foreground, that records a finished download in a cache file
 * other than the current one. SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map if there is one, else the file) and saves that file.
 * It broadcasts SAVED locally with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT),
 * or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"did.chicapps.harrystyles.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("did.chicapps.harrystyles.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("did.chicapps.harrystyles.extra.KEY");
        final String path = intent.getStringExtra("did.chicapps.harrystyles.extra.PATH");
        String action = "did.chicapps.harrystyles.AudioCacheUpdater.broadcast.ERROR";
        try {
            final File file = getFileStreamPath(filename);
            // A registered map is changed in memory as well, so its users and its status listener
            // see the update. Otherwise the file is read into a map made only for this write.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // If there is no file yet, the saved file holds only this one item.
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // Only the file name is stored. The map resolves it against its own cache directory,
            // so PATH must lie in that directory for getPath to find it.
            map.setFileName(key, new File(path).getName());
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            action = "did.chicapps.harrystyles.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Both SAVED and ERROR carry every extra of the request.
        broadcastIntent.putExtras(intent);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
