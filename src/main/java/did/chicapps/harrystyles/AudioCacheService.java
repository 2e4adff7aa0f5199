/*
 * Keeps one active AudioCacheMap of downloaded audio items plus a static registry of maps keyed by
 * cache-state filename, and does its work by starting other services: FileDownloader fetches
 * items, AudioCacheSaver and AudioCacheLoader write and read state files, and AudioCacheUpdater
 * records a finished download into a cache file that is no longer the current one. Those services
 * answer with local broadcasts, which four inner receivers registered in onCreate turn into item
 * status changes, updates to the pending-download set and the foreground-notification counter, and
 * AudioCache broadcasts for listeners. Requests arrive either as start intents in onStartCommand
 * or as AudioCacheApi calls from bound clients. A timestamp of the last change, compared with the
 * start time of the last completed save, decides whether a save is needed when the last download
 * ends or the service is destroyed.
 */
package did.chicapps.harrystyles;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages an audio cache.
 * Send it an intent through onStartCommand to save or load the cache state file,
 * to download an item into the cache, or to delete an item from the cache.
 * <p>
 * Bound clients use the AudioCacheApi methods to manage the cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Default item count limit of a cache map.
     *
     * @return int - default 1024
     */
    static int getDefaultCacheSize() {
        // Every AudioCacheMap this service creates (the field initializer, switchCacheMap and
        // onCreate) gets this limit.
        return 1024;
    }

    /**
     * Set by a bound client through setStatusListener; statusListener forwards each status change
     * to it after broadcasting, and null means nothing is forwarded.
     */
    private AudioCacheApi.StatusListener clientListener;

    /**
     * Keys of downloads started here or reported as DOWNLOADING and not yet finished. Kept as null
     * rather than empty: every removal that empties the set nulls it, and addPendingDownload
     * recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the state file the active cacheMap belongs to; empty until switchCacheMap sets it.
     * Download intents carry it, and the downloader receiver compares the echoed value with this
     * one to tell whether a result belongs to the active map.
     */
    String currentFilename = "";
    /**
     * A load to start once the save in flight ends; the saver receiver starts and clears it, and
     * startCacheLoader clears it when that file's load starts.
     */
    private String pendingLoadFilename = "";
    /**
     * Filename of the save in flight, or empty for none (reset in onCreate and after each save
     * outcome). startCacheSaver uses it to skip a repeat request for the same name, and the saver
     * receiver ignores broadcasts for any other name.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty for none; plays the same de-duplicating and
     * filtering role for loads that savingFilename plays for saves.
     */
    private String loadingFilename;

    /**
     * Attached to each map as it becomes current; turns the map's delete outcome into a DELETED
     * broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =  new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built during construction, before onCreate, so it starts without statusListener; onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. Created
     * lazily as a ConcurrentHashMap, which rejects null keys and values, so both accessors filter
     * null and empty names and putCacheMap turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers map under filename, or removes the entry when map is null; a null or empty
     * filename is ignored.
     */
    public static void putCacheMap(String filename,AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, map);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, and for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Built once by getNotificationBuilder and reused, so the start notification and every
     * progress update share one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of startForegroundWithNotification calls not yet matched by a finished, cancelled or
     * failed download; when it reaches 0 the service saves if changed and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Wall-clock milliseconds. lastSaveTime is copied from saveStartTime only when the save of
     * savingFilename reports SAVED, so a change made while that save was running stays newer than
     * it and still counts as pending.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so all of
     * them stay inside this process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to the current map: stamps lastChangeTime first so hasPendingChanges sees the
     * change, then sends STATUS_CHANGE, then forwards to the client listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener () {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves to currentFilename only when a status change or load is newer than the start of the
     * last completed save.
     */
    private void saveCacheIfChanged() {
        if (hasPendingChanges()) {
            // With an empty currentFilename startCacheSaver returns without saving.
            startCacheSaver(currentFilename, cacheMap);
        }
    }
    /**
     * Saves the active map under filename without checking the change timestamps; used by the
     * SAVE_CACHE action.
     */
    final void saveCache(String filename) {
        startCacheSaver(filename, cacheMap);
    }

    /**
     * When nothing is registered under filename, a fresh empty map is created, registered and made
     * current, and a load of that file is started; the previous map is dropped without merging.
     * When a map is registered, it gets both listeners, with merge it absorbs the current map's
     * items unless it is the same object, and then becomes current. Either way currentFilename
     * becomes filename.
     */
    final void switchCacheMap(String filename, boolean merge) {
        AudioCacheMap otherMap = getCacheMap(filename);
        if (otherMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startCacheLoader(filename);
        } else {
            otherMap.deleteListener = deleteListener;
            otherMap.statusListener = statusListener;
            if (merge && cacheMap != null && otherMap != cacheMap) {
                otherMap.merge(cacheMap);
            }
            cacheMap = otherMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, when the item is cached with an existing file
     * and overwrite is false (status READY, ALREADY_IN_CACHE broadcast, no download), or when a
     * download was started. Returns false for a null or empty key, a null cacheMap, or when
     * ConnectivityChecker.isAvailable is false.
     */
    public final boolean downloadFile(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeated request neither starts a second downloader nor raises
        // activeDownloadCount.
        if (isPendingDownload(key)) {
            // already being downloaded
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // A key the map reports as cached but whose file is gone falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                final File file = new File(path);
                if (file.exists()) {
                    // this file is already in the cache
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);

                    // indicate that no download will occur
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                final File directory = new File(cacheMap.getDirectory());
                // The boolean result is ignored; a directory that already exists is fine.
                directory.mkdirs();
                // The new name is stored on the item before its path is read for TO_PATH below.
                final String filename = cacheMap.createFileName(key);
                // set the item's filename
                cacheMap.setFileName(key, filename);
                final Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("did.chicapps.harrystyles.extra.FROM_URI", key);
                downloader.putExtra("did.chicapps.harrystyles.extra.TO_PATH", cacheMap.getPath(key));
                downloader.putExtra("did.chicapps.harrystyles.extra.ACCEPT_HEADER","audio/*");
                downloader.putExtra("did.chicapps.harrystyles.extra.AUTOPLAY", autoplay);
                // The receivers read this name back from the downloader's broadcasts to decide
                // whether a result belongs to the map that is current then.
                downloader.putExtra("did.chicapps.harrystyles.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("did.chicapps.harrystyles.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("did.chicapps.harrystyles.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The caller's overwrite flag also tells the downloader whether to replace an
                // existing file.
                downloader.putExtra("did.chicapps.harrystyles.extra.OVERWRITE", overwrite);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("did.chicapps.harrystyles.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // show the notification; activeDownloadCount counts only started downloads
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counts this download and enters the foreground before the downloader starts; the
                // receivers decrement the count as each download ends.
                startForegroundWithNotification(notification);
                startService(downloader);
                // A set, so the DOWNLOADING broadcast adding the key again has no effect.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    /**
     * Empty string when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Handles FileDownloader broadcasts. A result counts as current when its cache filename equals
     * currentFilename; a non-current result is applied to the active map only if that map contains
     * its key, except that DOWNLOADED is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.AUDIO_CACHE_FILENAME");
            // A null filename is never current. Example: a download started while currentFilename
            // was a.cache and reported after a switch to b.cache gives current false.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("did.chicapps.harrystyles.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignores progress of an item that belongs neither to the current file nor to the
                // active map.
                if (!current && !cacheMap.contains(fromUri)) {
                    return;
                }
                final String outPath = intent.getStringExtra("did.chicapps.harrystyles.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Also marks downloads this instance did not start as pending without raising
                // activeDownloadCount; the clamp to 0 in the finishing branches absorbs the extra
                // decrement.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, outPath);
            }

            if ("did.chicapps.harrystyles.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (current || cacheMap.contains(fromUri)) {
                    final String outPath = intent.getStringExtra("did.chicapps.harrystyles.extra.TO_PATH");

                    // Marks the item to keep, then sets DOWNLOADED so the status listener reports
                    // the finished state.
                    cacheMap.setKeep(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // An item of another named cache file is autoplayed and broadcast once, by
                    // AudioCacheUpdaterReceiver after the updater below has recorded it.
                    final boolean updating = !current && cacheFilename != null && !cacheFilename.isEmpty();
                    // A cancelled PendingIntent is ignored; no other autoplay step follows.
                    boolean autoplay = !updating && intent.getBooleanExtra("did.chicapps.harrystyles.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("did.chicapps.harrystyles.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Read before the key is removed below, since isPendingDownload would then
                    // return false.
                    final boolean counting = current || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (!updating) {
                        broadcastDownloaded(fromUri, outPath);
                    }

                    // Only the last running download saves changes and removes the notification;
                    // stopForeground(true) also clears the notification.
                    if (counting) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the active map held the key. With a null or empty cache
                // filename, or a missing URI or path, nothing is forwarded.
                if (!current) {
                    // the item belongs to another cache file: let the updater record it there
                    final String outPath = intent.getStringExtra("did.chicapps.harrystyles.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && outPath != null && !outPath.isEmpty()) {
                        final Intent updater = new Intent("did.chicapps.harrystyles.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // Copies all of the downloader's extras, so flags such as AUTOPLAY and
                        // AUTOPLAY_INTENT travel with the request, then sets the updater's own
                        // filename, key and path extras.
                        updater.putExtras(intent.getExtras());
                        updater.putExtra("did.chicapps.harrystyles.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updater.putExtra("did.chicapps.harrystyles.extra.KEY", fromUri);
                        updater.putExtra("did.chicapps.harrystyles.extra.PATH", outPath);
                        // ContextCompat uses startForegroundService on API 26 and later and
                        // startService before that.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            } else if ("did.chicapps.harrystyles.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.contains(fromUri)) {
                    return;
                }

                final long progressBytes = intent.getLongExtra("did.chicapps.harrystyles.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("did.chicapps.harrystyles.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("did.chicapps.harrystyles.extra.TO_PATH");

                String progressFilename = "";

                // Keeps only the last path component, trying '/' and then '\\'. Example:
                // /data/a/song.mp3 gives song.mp3; a path with neither separator is used whole,
                // and a null path leaves an empty name.
                if (path != null) {
                    progressFilename = path;
                    int fsSlash = path.lastIndexOf('/');
                    if (fsSlash < 0) {
                        fsSlash = path.lastIndexOf('\\');
                    }
                    if (fsSlash >= 0) {
                        ++fsSlash;
                        progressFilename = path.substring(fsSlash);
                    }
                }

                // Both byte counts are narrowed to int for setProgress.
                final Notification progressNotification = getNotificationBuilder()
                        .setContentText(progressFilename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Same id as the foreground notification, so the progress replaces it in place.
                notificationManager.notify(R.id.audio_download_notification, progressNotification);

            } else if ("did.chicapps.harrystyles.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.contains(fromUri)) {
                    return;
                }
                // Unlike DOWNLOADED, a cancellation is not forwarded to another cache file; only
                // status and counter change here.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                final boolean counting = current || isPendingDownload(fromUri);
                if (counting) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("did.chicapps.harrystyles.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!current && !cacheMap.contains(fromUri)) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                // A non-empty message goes out with the key; otherwise the generic error broadcast
                // carries an empty FILE extra.
                String errorMessage = intent.getStringExtra("did.chicapps.harrystyles.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    broadcastError();
                }

                final boolean counting = current || isPendingDownload(fromUri);
                if (counting) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Non-null while registered; onCreate registers only when null and onDestroy nulls it after
     * unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Acts only on broadcasts naming savingFilename. Each of the three outcomes clears
     * savingFilename and then starts any load waiting in pendingLoadFilename; only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("did.chicapps.harrystyles.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fromFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
                if (fromFilename != null && fromFilename.equals(savingFilename)) {
                    // Uses the save's start time, not the current time. Example: save starts at
                    // 900 ms, a status change at 950 ms, SAVED at 1000 ms: lastSaveTime becomes
                    // 900, which is below 950, so the change is still pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaveComplete(fromFilename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startCacheLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("did.chicapps.harrystyles.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fromFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
                if (fromFilename != null && fromFilename.equals(savingFilename)) {
                    broadcastCancelled(fromFilename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startCacheLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("did.chicapps.harrystyles.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fromFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
                if (fromFilename != null && fromFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startCacheLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Without MERGE_AND_DELETE, only a load of currentFilename is adopted. With it, the map
     * registered under another file's name absorbs the current items, becomes current under
     * currentFilename, and that other file is deleted, marked not found and dropped from the
     * registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("did.chicapps.harrystyles.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fromFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
                if (fromFilename != null && fromFilename.length() > 0) {
                    boolean doLoad = false;
                    final boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.harrystyles.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded map with the current one, make it current
                        // and delete the loaded map's file
                        if (fromFilename.length() > 0 && !fromFilename.equals(currentFilename)) {
                            // A LOADED broadcast whose filename has no registered map is ignored
                            // and broadcasts nothing.
                            AudioCacheMap map = getCacheMap(fromFilename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);   // if the current map is not the one to merge,
                                }                    //     then merge the current items
                                cacheMap = map;      // but make the new map current
                                // Does nothing when currentFilename is empty, because putCacheMap
                                // ignores empty names.
                                putCacheMap(currentFilename, cacheMap); // and store the merged map under our filename

                                // delete the old file now
                                final File cacheFile = AudioCacheService.this.getFileStreamPath(fromFilename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion's result is not used.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // the result is ignored
                                        }
                                    }).execute(cacheFilePath);
                                }
                                markFileNotFound(AudioCacheService.this, fromFilename);
                                // the merged map is no longer stored under its old filename
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fromFilename);
                                }

                                doLoad = true;
                            }
                        }
                    } else {
                        if (fromFilename.equals(currentFilename)) {
                            // switch in the new map
                            switchCacheMap(fromFilename, true);
                            if (fromFilename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            doLoad = true;
                        }
                    }
                    if (doLoad) {
                        // Stamping the change makes the next saveCacheIfChanged write the loaded
                        // state.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fromFilename);
                        // Merge loads are not tracked by loadingFilename, so it is left as is for
                        // them.
                        if (!mergeAndDelete) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("did.chicapps.harrystyles.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fromFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.harrystyles.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is recorded in preferences and produces no error
                // broadcast.
                if (mergeAndDelete) {
                    // note that the file is missing
                    markFileNotFound(AudioCacheService.this, fromFilename);
                } else {
                    if (fromFilename != null && fromFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("did.chicapps.harrystyles.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fromFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
                // Only the tracked load reports a cancellation, whatever the merge flag.
                if (fromFilename != null && fromFilename.equals(loadingFilename)) {
                    broadcastCancelled(fromFilename);
                    loadingFilename = "";
                }
            } else if ("did.chicapps.harrystyles.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fromFilename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.harrystyles.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (fromFilename != null && fromFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Finishes what the downloader receiver deferred for items of another cache file. SAVED sends
     * autoplay and the DOWNLOADED broadcast in every case and settles the counter only for pending
     * keys; CANCELLED and ERROR only settle the counter and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("did.chicapps.harrystyles.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("did.chicapps.harrystyles.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("did.chicapps.harrystyles.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra("did.chicapps.harrystyles.extra.AUTOPLAY", false);
                if (autoplay) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("did.chicapps.harrystyles.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }

                // Only keys this instance still holds as pending adjust the counter, so a result
                // reported twice decrements once.
                final boolean counting = isPendingDownload(key);
                if (counting) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("did.chicapps.harrystyles.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("did.chicapps.harrystyles.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                final boolean counting = isPendingDownload(key);
                if (counting) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("did.chicapps.harrystyles.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("did.chicapps.harrystyles.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                final boolean counting = isPendingDownload(key);
                if (counting) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Static and given a Context, so it can be called from the inner receivers. Sets a boolean
     * "notfound_" plus filename in the private "AudioCacheService" preferences; apply writes
     * asynchronously. A null or empty filename is ignored.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_"+filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns without saving for a null or empty name or a null map. A repeat request for the name
     * being saved is skipped; a different name replaces savingFilename, so broadcasts from the
     * earlier save are then ignored. The map is registered under filename before the saver starts,
     * and only the filename goes into the intent.
     */
    private void startCacheSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if (!filename.equals(savingFilename)) {
            final Intent saveCache = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saveCache.putExtra("did.chicapps.harrystyles.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saveCache);
        }
    }

    /**
     * Skips a repeat request for the file already loading and clears pendingLoadFilename when it
     * names this file. Unlike the saver, the loader is started with plain startService.
     */
    final void startCacheLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!filename.equals(loadingFilename)) {
            final Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("did.chicapps.harrystyles.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadCache);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is obtained first because every receiver registration below needs it.
     * On API 26 and later the "audio_cache" channel that getNotificationBuilder uses is created
     * with low importance, hidden on the lock screen, without badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or EMPTY map is replaced by a fresh one before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("did.chicapps.harrystyles.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("did.chicapps.harrystyles.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("did.chicapps.harrystyles.FileDownloader.broadcast.PROGRESS");
            f.addAction("did.chicapps.harrystyles.FileDownloader.broadcast.CANCELLED");
            f.addAction("did.chicapps.harrystyles.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, f);
        }
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("did.chicapps.harrystyles.AudioCacheSaver.broadcast.SAVED");
            f.addAction("did.chicapps.harrystyles.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("did.chicapps.harrystyles.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, f);
            // Registering a receiver also resets its in-flight name, since no save or load of this
            // instance can be running yet.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("did.chicapps.harrystyles.AudioCacheLoader.broadcast.LOADED");
            f.addAction("did.chicapps.harrystyles.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("did.chicapps.harrystyles.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("did.chicapps.harrystyles.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, f);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("did.chicapps.harrystyles.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("did.chicapps.harrystyles.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("did.chicapps.harrystyles.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the service while it is torn down.
     * A pending save is then started with the current map, which putCacheMap keeps in the static
     * registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        // The map can stay in the static registry, so its listeners are cleared to stop it calling
        // into this destroyed service. With cacheMap null the API methods return their defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only the superclass behaviour; the cache is not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Returning true makes Android call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * The intent and its action must be non-null. START and SET_ITEM do nothing beyond starting
     * the service. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is missing
     * or empty. START_NOT_STICKY keeps Android from restarting the service with a null intent
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("did.chicapps.harrystyles.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("did.chicapps.harrystyles.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("did.chicapps.harrystyles.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // completed save; without it the save always runs.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("did.chicapps.harrystyles.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("did.chicapps.harrystyles.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startCacheLoader(filename);
        } else if (action.equals("did.chicapps.harrystyles.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("did.chicapps.harrystyles.AudioCache.action.DOWNLOAD")) {
            // Goes through the same path as the API call, so a missing FROM_URI returns false
            // without any effect.
            downloadFile(
                    intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI"),
                    intent.getBooleanExtra("did.chicapps.harrystyles.extra.OVERWRITE", false),
                    intent.getBooleanExtra("did.chicapps.harrystyles.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("did.chicapps.harrystyles.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("did.chicapps.harrystyles.AudioCache.action.DELETE")) {
            deleteCacheItem(intent.getStringExtra("did.chicapps.harrystyles.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }


    /**
     * One lazily built builder: ongoing, alerting once, without a timestamp, using the system
     * download icon on the "audio_cache" channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Raises the count before startForeground, and uses the same id that PROGRESS updates later
     * notify.
     */
    private void startForegroundWithNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * lastChangeTime is updated by status changes and loads, and lastSaveTime, when a save
     * completes, to the time that save started. For example, a change at 1000 ms after a save
     * started at 900 ms counts as pending.
     */
    private boolean hasPendingChanges() {
        // Both fields start at 0, so nothing is pending before the first change or load.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Recreates the set after removals have nulled it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // A null key or a null set gives false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void broadcastDownloading(String key, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FROM_URI", key);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FROM_URI", key);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The key goes in the FILE extra and the status as its enum name; status must be non-null.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.STATUS", status.name());
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FROM_URI", key);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaveComplete(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FROM_URI", key);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both save and load cancellations; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Carries an empty FILE extra and no message, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same action as broadcastError, adding the message and the item key.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("did.chicapps.harrystyles.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("did.chicapps.harrystyles.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /** AudioCacheApi associated methods **/
    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        // Replaces any earlier listener; null stops forwarding.
        clientListener = listener;
    }

    @Override
    public final boolean downloadWithoutOverwrite(final String key) {
        // A plain download: no overwrite, no autoplay.
        return downloadFile(key, false, false, null);
    }

    @Override
    public final boolean deleteCacheItem(final String key) {
        // Requires a map, a non-empty key, ConnectivityChecker.isAvailable and a cached item. It
        // returns true as soon as deletion is started or skipped, including when the path is
        // empty; the outcome arrives later as a DELETED or ERROR broadcast.
        if (cacheMap != null && key != null && key.length() > 0
                && ConnectivityChecker.isAvailable()
                && cacheMap.isCached(key)) {

            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // Runs once the delete task reports its result; success unmarks keep
                            // and sets READY before broadcasting.
                            if (success) {
                                cacheMap.setKeep(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new FileDeleteTask(callback).execute(path);
                } else {
                    // the actual file is missing
                    cacheMap.setKeep(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Each getter falls back to an empty item, false or an empty string when cacheMap is null,
        // as after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        // The setters below are silently skipped when there is no map.
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    @Override
    public final void setItemKeep(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

}
