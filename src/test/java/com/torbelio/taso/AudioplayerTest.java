/*
 * Tests the Audioplayer activity under Robolectric by opening it with an ACTION_VIEW intent on a
 * temporary file. Before each open, fake media results are registered for that path in
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever: a duration, an exception, or metadata
 * strings. The tests then read the views, fields, dialogs, toasts and started services the
 * activity leaves behind. The last test checks that the manifest declares the services, the
 * receiver and the activity's intent filters.
 */
package com.torbelio.taso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private Audioplayer open(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "audio/mpeg");
        // setup() runs the activity through create, start and resume, so playback begins inside
        // this call.
        Audioplayer player = Robolectric.buildActivity(Audioplayer.class, view).setup().get();
        // The condition already holds, so this idles the main looper once, letting posted work
        // finish, and returns.
        Host.until(() -> true);
        return player;
    }

    private static String playable() throws IOException {
        String path = File.createTempFile("song", ".mp3").getPath();
        // Registered under the same data source the activity will be handed, so the shadow player
        // answers for this path with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return path;
    }

    @Test
    public void openedOnAFileItPlaysAndShowsItsTitle() throws Exception {
        String path = playable();
        Audioplayer player = open(path);

        assertEquals(new File(path).getName(), ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(player.getString(R.string.playing), ((TextView) player.findViewById(R.id.status)).getText().toString());
        // getNextStartedService takes the first service intent the activity started, which must be
        // the cache service's start action.
        assertEquals(AudioCacheService.ACTION_START, shadowOf(player).getNextStartedService().getAction());
    }

    @Test
    public void fileThatCannotBeOpenedKeepsTheMessage() throws Exception {
        String path = File.createTempFile("broken", ".mp3").getPath();
        // setDataSource on this path throws the IOException, and the activity is expected to keep
        // its message text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("cannot open"));

        assertEquals("cannot open", open(path).lastErrorMessage);
    }

    @Test
    public void trackInfoShowsDetailsOrSaysWhyNot() throws Exception {
        String path = playable();
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Audioplayer player = open(path);

        // A dialog is already showing right after the call, but the details arrive later, so the
        // test waits on trackInfoShown before reading the latest alert dialog.
        player.showTrackInfo(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.until(() -> player.trackInfoShown);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new File(path).getName(), shadowOf(info).getTitle().toString());
        // The message is the track_info_details string filled with artist, album, genre and path,
        // in that order.
        assertEquals(player.getString(R.string.track_info_details, "The Artist", "The Album", "Jazz", path),
                shadowOf(info).getMessage().toString());

        // Nothing is registered for a path that does not exist, yet a dialog still appears titled
        // with the file name, and the artist field is an empty string rather than null.
        Audioplayer nothingToRead = open("/nowhere/gone.mp3");
        nothingToRead.showTrackInfo(null);
        Host.until(() -> nothingToRead.trackInfoShown);
        assertEquals("gone.mp3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", nothingToRead.infoArtist);

        String unreadable = playable();
        // The retriever throws for this source, so no details dialog is expected; instead a toast
        // carries unable_to_get_track_info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        Audioplayer failing = open(unreadable);
        failing.showTrackInfo(null);
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(failing).getDialogById(3));
    }

    @Test
    public void manifestRegistersEveryPart() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // getServiceInfo throws NameNotFoundException for any class not declared as a service,
        // which fails the test.
        for (Class<?> service : new Class<?>[]{AudioCacheService.class, AudioCacheSaver.class, AudioCacheUpdater.class,
                AudioCacheLoader.class, FileDownloader.class, PlaylistManager.class}) {
            packages.getServiceInfo(new ComponentName(name, service.getName()), 0);
        }
        packages.getReceiverInfo(new ComponentName(name, AudioIntentReceiver.class.getName()), 0);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name);
        // Both the launcher intent and an audio/mpeg file view intent must resolve to Audioplayer.
        assertEquals(Audioplayer.class.getName(), packages.resolveActivity(launcher, 0).activityInfo.name);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///music/a.mp3"), "audio/mpeg");
        assertEquals(Audioplayer.class.getName(), packages.resolveActivity(view, 0).activityInfo.name);
    }
}
