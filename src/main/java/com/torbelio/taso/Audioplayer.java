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
import android.widget.Toast;

import java.io.File;

/**
 * The player screen: plays the audio file it is opened on and shows its title and track info.
 * Its callbacks are the nested classes at the end.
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
            new AudioLoader(new AudioLoadListener(this, item)).load(item);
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
            handler.post(new NoTrackDetails(this, requested));
            return;
        }
        new Thread(() -> readTrackDetails(requested), "TrackDetails").start();
    }

    private void readTrackDetails(AudioItem requested) {
        try {
            final TrackDetails details = TrackDetails.read(requested.path);
            final TrackDetailsListener listener = new TrackDetailsReceiver(this, requested);
            handler.post(() -> listener.onTrackDetails(details));
        } catch (RuntimeException e) {
            e.printStackTrace();
            finishTrackInfoRequest();
            handler.post(new TrackDetailsError(this));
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

    /**
     * Passes an AudioLoader result for one AudioItem back to the owning Audioplayer.
     */
    static final class AudioLoadListener implements AudioLoader.Listener
    {

        @Override
        public final void onLoaded(AudioSource audiosource)
        {
            outer.onAudioSourceLoaded(item, audiosource);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 store the message. All other codes are dropped.
            if (code == -3 || code == -1)
            {
                outer.lastErrorMessage = message;
            }
        }

        private final AudioItem item;
        final Audioplayer outer;

        AudioLoadListener(Audioplayer audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }

    /**
     * Fills the track info fields from item and the loaded details, then shows dialog 2.
     */
    static final class TrackDetailsReceiver implements TrackDetailsListener
    {

        @Override
        public final void onTrackDetails(TrackDetails trackdetails)
        {
            outer.removeDialog(3);
            outer.finishTrackInfoRequest();
            outer.infoTitle = item.title;
            // With null details, artist, album and genre are blank, while title and path still come
            // from item.
            if (trackdetails != null)
            {
                outer.infoArtist = trackdetails.artist;
                outer.infoAlbum = trackdetails.album;
                outer.infoGenre = trackdetails.genre;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoExtra = "";
            outer.infoPath = item.path;
            outer.onTrackInfoChanged();
            outer.trackInfoShown = true;
            outer.refreshViews();
            // Runs last, so the dialog is shown after every info field, trackInfoShown and the views
            // are updated.
            outer.showDialog(2);
        }

        private final AudioItem item;
        final Audioplayer outer;

        TrackDetailsReceiver(Audioplayer audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }

    /**
     * Gives the same result as TrackDetailsReceiver with null details: only title and path come
     * from item. refreshViews here runs before the fields change.
     */
    static final class NoTrackDetails
        implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.finishTrackInfoRequest();
            outer.refreshViews();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoExtra = "";
            outer.infoPath = item.path;
            outer.onTrackInfoChanged();
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }

        private final AudioItem item;
        final Audioplayer outer;

        NoTrackDetails(Audioplayer audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }

    /**
     * Drops dialog 3 and reports the failure as a toast.
     */
    static final class TrackDetailsError
        implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer outer;

        TrackDetailsError(Audioplayer audioplayer)
        {
            outer = audioplayer;
        }
    }
}
