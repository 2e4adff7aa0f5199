package did.chicapps.harrystyles;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that reads the app's private file FILENAME into the cache map registered under
 * that name, or into a new map that it registers. It broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * locally with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String action = "did.chicapps.harrystyles.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            // Reading into the registered map keeps the keys it holds that the file lacks; items
            // in the file replace items with the same key.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This map has no delete listener, so items dropped for the limit still lose their
                // files but no one is told.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            try {
                map.readFrom(file);
                AudioCacheService.putCacheMap(filename, map);
                action = "did.chicapps.harrystyles.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "did.chicapps.harrystyles.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILENAME", filename);
        // The flag is only passed through to receivers; this service does not act on it.
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("did.chicapps.harrystyles.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
