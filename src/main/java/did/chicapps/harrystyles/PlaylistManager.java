/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. A load reads a PlaylistStore from a file,
 * rejects data older than a maximum age, and on success makes the playlist the static
 * currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources through a
 * PlaylistExpander and can go on to save the result. Each status change goes through setStatus,
 * which writes both a volatile field and shared preferences, so the static query methods can read
 * the state without a service instance. Cancel intents are caught in onStartCommand on the main
 * thread, which marks the current store and expander cancelled; onHandleIntent checks those flags
 * after each long step.
 */
package did.chicapps.harrystyles;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below begins with this prefix, so code outside the class can
     * build matching names from it without access to the private constants.
     */
    public static String getActionPrefix() {
        return "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.";
    }
    /**
     * Preferences file that holds only the status key; readStatus opens the same file, which is
     * how other components see the state this service last set.
     */
    private static final String PREFS_NAME = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager";
    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is also intercepted earlier in
     * onStartCommand, and onHandleIntent does nothing with it.
     */
    private static final String ACTION_LOAD = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app's
     * process get them; ERROR and PLAYLIST_NOT_LOADED carry the current status name in
     * EXTRA_STATUS.
     */
    private static final String PLAYLIST_LOADED = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.broadcast.ERROR";

    /**
     * Single key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    public static final String EXTRA_STATUS = "did.chicapps.harrystyles.PlaylistManager.extra.STATUS";
    /**
     * A long; zero or less turns the staleness test in loadPlaylist off, and when it is absent one
     * day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "did.chicapps.harrystyles.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "did.chicapps.harrystyles.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME = "did.chicapps.harrystyles.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays read by expand; an absent extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "did.chicapps.harrystyles.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "did.chicapps.harrystyles.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "did.chicapps.harrystyles.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "did.chicapps.harrystyles.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not empty; a null filename still passes that test and
     * is then rejected by savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "did.chicapps.harrystyles.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives this service instance, which stops once its queue is empty; set on a
     * successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Replaced on each load or save and on each expand; volatile because onStartCommand and
     * onDestroy reach them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once per instance; every broadcast method below sends through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // Cancels a store operation that is still pending or running (unless a save is in progress)
    //  and an expander that is still pending or running.
    @Override
    public void onDestroy() {
        // The test reads this instance's status, so a store is spared only while the status is
        // SAVING; the store is cancelled by writing its state field directly.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.state == Playlist.PlaylistStore.StoreState.PENDING
                || fileStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            // The expander is cancelled through its own method, unlike the store.
            expander.cancel();
        }

        super.onDestroy();
    }

    // This method will be called before onHandleIntent().
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still inside onHandleIntent instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent still goes to super below and is queued; onHandleIntent
                // returns on it without work.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails before any store is created, so the error
            // broadcast carries no filename extra when it was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Attempt to load the saved playlist.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // If the PlaylistManager service has entered a "cancelling" state, inform the UI that the load was cancelled.
            if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Cancellation wins over the load result: even a playlist that loaded fully is
                // dropped and never becomes currentPlaylist.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Without a cancel, a null playlist leaves the status at STALE, NOT_FOUND or
            // ERROR_LOADING, which receivers read from EXTRA_STATUS.
            if (playlist == null) {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistNotLoadedIntent);
                return;
            }

            // Set the new playlist as the "current" playlist and broadcast a "playlist loaded" event.
            broadcastPlaylistLoaded(playlist, filename);
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final String filename;
            final boolean savingAfterExpanding;
            final int filesResId;
            final int titlesResId;
            final int descriptionsResId;
            final int trackTypesResId;

            // Expanding works on the static current playlist, so a load or setCurrentPlaylist must
            // have run first.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is captured before expanding so the cancel and error broadcasts below name
            // the playlist that was asked for.
            final String playlistId = playlist.id;

            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // For example, a filename of "" gives false whatever the extra says, while null with
            // the extra true gives true and ends in ERROR_SAVING.
            savingAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist.
            Playlist expandedPlaylist;
            // A cancel that arrives before expanding starts ends the EXPAND here.
            if(cancelled) {
                // Reached when a cancel arrived before this intent began expanding; no expander is
                // created.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }

            // Check for cancel events.
            if (expander != null && expander.isCancelled()) {
                // The expander field was set inside expand, so this checks the one just used.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // If playlist expansion fails, broadcast an error event.
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Indicate that the playlist has been expanded, then update the AudioService service with the expanded playlist.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before currentPlaylist is replaced and
            // PLAYLIST_EXPANDED is sent.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Set the new playlist as the "current" playlist and broadcast a "playlist expanded" event.
            broadcastPlaylistExpanded(expandedPlaylist);

            if (savingAfterExpanding) {
                // The status passes SAVING and then SAVED or ERROR_SAVING after EXPANDED, and the
                // save gets its own broadcast.
                savePlaylist(expandedPlaylist, filename);
                return;
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
            return;
        }
    }

    /**
     * Returns the playlist only when the store loaded, was not cancelled or FAILED and is fresh
     * enough; every other path returns null with the status already set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        fileStore = new Playlist.PlaylistStore();
        try {
            // The clock is read before the file is, so time spent reading does not add to the age;
            // with a one-day max of 86,400,000 ms, data saved two days earlier gives an age of
            // 172,800,000 and is STALE.
            final long now = System.currentTimeMillis();
            fileStore.load(this, filename);

            // Check for cancel events.
            if (!fileStore.isCancelled() && fileStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                // Check whether the saved playlist data is too old; a max age of 0 or less disables the check.
                long age = now - fileStore.timestamp;
                // A negative age, from a timestamp later than now, is also treated as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // AudioService is told here, but currentPlaylist is set only later in
                // broadcastPlaylistLoaded, after the caller's cancel check.
                loadedPlaylist = new Playlist(fileStore, this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else if (fileStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // Caught before IOException because it is a subclass and would otherwise fall into the
            // generic load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Returns null when there is no playlist or no Resources; the caller reports any null result
     * as ERROR_EXPANDING.
     */
    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (playlist == null) {
            return null;
        }

        Resources resources = getResources();
        if(resources == null) {
            return null;
        }

        // The expander takes over the playlist's attributes.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

        // The four arrays are passed to addTracks in this order, files, titles, descriptions and
        // then types.
        final String filesArray[] = resources.getStringArray(filesResId);
        final String titlesArray[] = resources.getStringArray(titlesResId);
        final String descriptionsArray[] = resources.getStringArray(descriptionsResId);
        String typesArray[] = resources.getStringArray(trackTypesResId);

        // Copies the remaining playlist fields onto the expander so the built playlist keeps them.
        expander.description =  playlist.description;
        expander.artwork = playlist.artwork;
        expander.author = playlist.author;
        expander.category = playlist.category;

        return expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects bad input before a store is made, so the previous fileStore is left in place.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigning the field exposes the store to onStartCommand's cancel, while onDestroy leaves
        // it alone because the status is now SAVING.
        fileStore = new Playlist.PlaylistStore(playlist);
        // If playlist save fails, broadcast an error event.
        try {
            fileStore.save(this, filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);

        // Broadcast a "playlist saved" event.
        broadcastPlaylistSaved(filename);
    }

    /**
     * currentPlaylist is set only here and in broadcastPlaylistExpanded, just before the broadcast
     * goes out.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist == null) {
            return;
        }

        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(playlistLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist == null) {
            return;
        }

        Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(playlistExpandedIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Status always goes in the intent; filename and playlist id are added only when not null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Keeps the field and the stored preference equal; status changes go only through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(SHARED_PREF_STATUS_KEY, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so when setStatus returns, readStatus in another
                // component already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet, as before the service ever ran.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null && settings.contains(SHARED_PREF_STATUS_KEY)) {
            String statusName = settings.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    /**
     * Creates an intent that makes this service load the playlist saved in the given file.
     * The intent sets no maximum age, so the saved data is never treated as stale.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends the intent to this service; a max age of 0 makes
        // loadPlaylist skip its age test because the maxAge > 0 guard fails.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Writes the same static field that loads and expands set, so the next expand or save uses
        // this playlist.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the PlaylistManager service is currently expanding the playlist.
     *
     * @return true if the PlaylistManager service is currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored preference rather than the field, so it works from any component
        // without a running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the PlaylistManager service is currently loading or expanding a playlist.
     *
     * @return true if the PlaylistManager service is currently loading or expanding a playlist, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, so this is true throughout an expand as well as a
        // load.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the PlaylistManager service is in a playlist saving or expanding phase.
     *
     * @return true if the PlaylistManager service is currently saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True while a save after expanding runs, since the status is then SAVING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
