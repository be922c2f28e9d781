package com.torbelio.taso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

/**
 * The player screen: plays the audio file it is opened on and shows its title and track info.
 * Its callbacks are the classes Audioplayer$16 to Audioplayer$19, so it has no anonymous classes
 * of its own.
 */
public class Audioplayer extends Activity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoPath;
    boolean trackInfoShown;

    private AudioItem item;
    private AudioSource source;
    private volatile boolean trackInfoRequested;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView titleView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = (TextView) findViewById(R.id.title);
        statusView = (TextView) findViewById(R.id.status);

        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));

        Uri data = getIntent().getData();
        if (data != null && data.getPath() != null) {
            File file = new File(data.getPath());
            item = new AudioItem(file.getName(), file.getPath());
            new AudioLoader(new Audioplayer$16(this, item)).load(item);
        }
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        if (source != null) {
            source.release();
            source = null;
        }
        super.onDestroy();
    }

    void onAudioSourceLoaded(AudioItem loadedItem, AudioSource audioSource) {
        if (isDestroyed()) {
            audioSource.release();
            return;
        }
        source = audioSource;
        source.play();
        refreshViews();
    }

    /**
     * The track info button: shows dialog 3 while the details are read, then dialog 2.
     */
    public void showTrackInfo(View view) {
        if (item == null || trackInfoRequested) {
            return;
        }
        trackInfoRequested = true;
        showDialog(3);
        final AudioItem requested = item;
        if (requested.path == null || !new File(requested.path).isFile()) {
            // nothing on the device to read details from
            handler.post(new Audioplayer$18(this, requested));
            return;
        }
        new Thread(() -> readTrackDetails(requested), "TrackDetails").start();
    }

    private void readTrackDetails(AudioItem requested) {
        try {
            final TrackDetails details = TrackDetails.read(requested.path);
            final TrackDetailsListener listener = new Audioplayer$17(this, requested);
            handler.post(() -> listener.onTrackDetails(details));
        } catch (RuntimeException e) {
            e.printStackTrace();
            finishTrackInfoRequest();
            handler.post(new Audioplayer$19(this));
        }
    }

    void finishTrackInfoRequest() {
        trackInfoRequested = false;
    }

    /**
     * Dialog 2 is built from the info fields, so it is dropped to be built anew when they change.
     */
    void onTrackInfoChanged() {
        removeDialog(2);
    }

    void refreshViews() {
        titleView.setText(item != null ? item.title : "");
        statusView.setText(source != null && source.isPlaying() ? getString(R.string.playing) : "");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info_details, infoArtist, infoAlbum, infoGenre, infoPath) + infoExtra)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
