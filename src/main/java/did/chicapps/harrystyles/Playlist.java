package did.chicapps.harrystyles;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore loads and saves it in an app private file as JSON;
 * PlaylistExpander builds a playlist from arrays of track files, titles, descriptions and types.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private: outside this class, a playlist comes only from a store or an expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist from the data that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        final JSONObject data = store.data;
        id = data.optString("id");
        name = data.optString("name");
        description = data.optString("description");
        artwork = data.optString("artwork");
        author = data.optString("author");
        category = data.optString("category");
        final JSONArray trackArray = data.optJSONArray("tracks");
        // A missing tracks array gives a playlist with no tracks.
        for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
            final JSONObject track = trackArray.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Loads a playlist from, or saves one to, an app private file. The main thread may set state
     * to CANCELLED to stop a load.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /**
         * volatile, so the loading thread sees a CANCELLED state set on the main thread between
         * reads.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private JSONObject data;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the file; throws FileNotFoundException when it is absent. A cancelled load
         * returns with no data.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before loading starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read. A cancel leaves state as CANCELLED and data as it
                    // was: null on a first load.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                data = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // Unlike the opt getters, getLong throws when the timestamp is missing, so such a
                // file ends as FAILED.
                timestamp = data.getLong("timestamp");
                state = StoreState.FINISHED;
            } catch (IOException | JSONException e) {
                state = StoreState.FAILED;
                // Callers see only IOException; state is FAILED either way.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes the playlist, stamped with the current time, to the file.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for cancellation.
            state = StoreState.RUNNING;
            // MODE_PRIVATE replaces the file's contents rather than appending to them.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray trackArray = new JSONArray();
                for (Track track : playlist.tracks) {
                    trackArray.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                timestamp = System.currentTimeMillis();
                // A null attribute is left out of the file, and optString reads it back as an
                // empty string.
                data = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("tracks", trackArray);
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                state = StoreState.FINISHED;
            } catch (IOException | JSONException e) {
                state = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a new playlist with the given id and name, the attributes set on its fields, and the
     * tracks that addTracks pairs up from arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        /**
         * volatile, so a cancel from another thread is seen by the loop in addTracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String artwork;
        public String author;
        public String category;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track for each index that all four arrays have, in order.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // For example, 5 files, 5 titles, 3 descriptions and 4 types add 3 tracks; the extra
            // entries are ignored.
            final int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
            // A cancel partway keeps the tracks added so far, but build then returns null.
            for (int i = 0; i < count && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * The new playlist, or null when the expander was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Attributes are copied only here, so they may be set before or after addTracks.
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
