package did.chicapps.harrystyles;

/**
 * The audio player's side that the playlist manager calls: it keeps the playlist to play.
 */
public class AudioService {

    /**
     * The playlist that the playlist manager last loaded or expanded.
     */
    static volatile Playlist playlist;

    /**
     * Loading and expanding both just replace the playlist; the field is volatile, so other
     * threads see the new one.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
