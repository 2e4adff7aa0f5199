/*
 * Runs PlaylistManager under Robolectric and checks the broadcasts it sends and the status it
 * writes to its preferences. handle builds a fresh service for each intent and calls
 * onHandleIntent on the test thread, so every broadcast has been sent by the time it returns. The
 * current playlist is static and shared with AudioService. setUp clears it, and each test then
 * sets it before it expands or saves.
 */
package did.chicapps.harrystyles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "did.chicapps.harrystyles.Audioplayer_1597578920_a40aa9c74c.PlaylistManager.";

    private Application context;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        broadcasts = new LocalBroadcasts(context, PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // The current playlist is static state, so it is cleared to keep one test's playlist out
        // of the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcasts.unregisterAll();
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /** Runs the intent through a new service as the host does: onCreate, then onHandleIntent as its worker would. */
    private static void handle(Intent intent) {
        // onCreate runs first, then onHandleIntent is called directly rather than by the worker
        // thread it would normally run on.
        Robolectric.buildService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * The four resource arrays that the expansion reads.
     */
    private static Intent expandIntent() {
        return action("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Mix").build();
    }

    private String status(String name) throws InterruptedException {
        return broadcasts.last(name).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandSavesAndLoadGivesThePlaylistBack() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p1"));
        handle(expandIntent()
                .putExtra(PlaylistManager.EXTRA_FILENAME, "playlist.json")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // With EXTRA_SAVE_AFTER_EXPANDING, a single intent both expands and saves, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        final Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        // The expanded playlist is the same object that AudioService holds, not a copy.
        assertSame(expanded, AudioService.playlist);
        // The status written to preferences is the last step reached, here SAVED.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(context));

        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(context, "playlist.json"));
        assertEquals("p1", broadcasts.last("PLAYLIST_LOADED").getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        final Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", loaded.name);
        assertEquals("Track 2", loaded.tracks.get(1).title);
        assertEquals("track_2.mp3", loaded.tracks.get(1).file);
        // Loading again overwrites the preference, here with FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(context));
    }

    @Test
    public void saveThenLoadWithinMaxAge() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p2"));
        handle(action("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "saved.json"));
        handle(action("LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "saved.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals("p2", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p3"));
        handle(action("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "old.json"));
        // The 20 ms sleep is longer than the 10 ms maximum age passed below, so the file is old
        // enough to be STALE.
        Thread.sleep(20);
        handle(action("LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "old.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        handle(action("LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "missing.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // An empty file name fails as an ERROR rather than as NOT_FOUND.
        handle(action("LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts.actions());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrFileNameFail() throws Exception {
        // Without a current playlist, expanding fails with ERROR_EXPANDING.
        handle(expandIntent());
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        PlaylistManager.setCurrentPlaylist(playlist("p4"));
        // Without EXTRA_FILENAME, saving fails with ERROR_SAVING.
        handle(action("SAVE"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions());
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p5"));
        final PlaylistManager service = Robolectric.buildService(PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand on the same instance, so later onHandleIntent calls
        // on that instance are ended.
        service.onStartCommand(action("CANCEL"), 0, 1);
        service.onHandleIntent(action("LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "any.json"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        service.onHandleIntent(expandIntent());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions());
        // The preference holds the last cancelled step, the expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(context));
        // The cancelled expand added no tracks to the current playlist.
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
