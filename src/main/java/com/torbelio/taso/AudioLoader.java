package com.torbelio.taso;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares an AudioItem for playing and reports the AudioSource, or an error: -1 when the file
 * can't be opened, -3 when it can't be played.
 */
public class AudioLoader implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    public interface Listener {
        void onLoaded(AudioSource audioSource);

        void onError(String message, int code);
    }

    private final Listener listener;

    AudioLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Prepares asynchronously; the listener hears back on the calling thread's looper.
     */
    void load(AudioItem item) {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(item.path);
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onError(String.valueOf(e.getMessage()), -1);
            return;
        }
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        listener.onLoaded(new AudioSource(player));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        player.release();
        listener.onError("Unable to play (" + what + ", " + extra + ")", -3);
        return true;
    }
}
