package com.solnorel.setan.impor1.id;

/**
 * Hears of the playlists the playlist managers load or expand and keeps the last one handed to it.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
