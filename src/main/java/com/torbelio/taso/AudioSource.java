package com.torbelio.taso;

import android.media.MediaPlayer;

/**
 * What plays an AudioItem: a prepared MediaPlayer.
 */
public class AudioSource {
    private final MediaPlayer player;

    AudioSource(MediaPlayer player) {
        this.player = player;
    }

    void play() {
        player.start();
    }

    boolean isPlaying() {
        return player.isPlaying();
    }

    void release() {
        player.release();
    }
}
