package com.torbelio.taso;

/**
 * Keeps the playlist that playback follows, as the playlist manager loads or expands it.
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
