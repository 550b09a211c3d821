package com.valnetor.zack.mwekassa;

/**
 * The app's player, as far as the playlist manager tells it: it keeps the playlist it is told of.
 */
public class AudioService {

    /**
     * Written from PlaylistManager's worker thread. Being volatile, the latest playlist is visible
     * to other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
