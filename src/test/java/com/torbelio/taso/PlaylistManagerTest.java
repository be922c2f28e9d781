/*
 * Drives the PlaylistManager service with intents whose actions are built from getActionPrefix()
 * plus "action.NAME", carrying a FILENAME extra. run() clears earlier broadcasts, builds and
 * starts the service for one intent, and returns the STATUS extra of the broadcast it waits for.
 * The tests cover a save, load and expand round trip that must keep the playlist's settings, the
 * reasons a load can fail, and a cancelled builder.
 */
package com.torbelio.taso;

import static com.torbelio.taso.PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every broadcast action this manager sends.
     */
    private static final String BROADCAST = getActionPrefix() + "broadcast.";
    private static final String EXTRA = "com.torbelio.taso.PlaylistManager.extra.";
    private static final String[] FILES = {"/music/a.mp3", "/music/b.mp3"};

    private final Host host = new Host(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name, String filename) {
        return new Intent(getActionPrefix() + "action." + name)
                .setClass(host.app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private String run(Intent intent, String broadcast) {
        // Cleared first because find returns the earliest match, and the same broadcast, such as
        // PLAYLIST_LOADED, is awaited more than once in a test.
        host.received.clear();
        Host.run(intent);
        return host.await(BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsAndExpandsKeepingItsSettings() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mix");
        builder.currentTrack = 1;
        builder.currentPosition = 5000;
        builder.shuffleMode = true;
        builder.repeatMode = 2;
        String[] titles = {"A", "B"};
        setCurrentPlaylist(builder.addTracks(FILES, titles, new String[]{"a", "b"}, new String[]{"mp3", "mp3"}).build());
        run(action("SAVE", "list.json"), "PLAYLIST_SAVED");
        // Clearing the current playlist means the next load can only succeed by reading the file.
        setCurrentPlaylist(null);

        run(createLoadIntent(host.app, "list.json"), "PLAYLIST_LOADED");
        Playlist loaded = getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("Mix", loaded.name);
        assertArrayEquals(FILES, loaded.files);
        assertArrayEquals(titles, loaded.titles);
        // Loading also installs the same object as the player service's playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));

        // framework string arrays stand in for the app's playlist resources
        Intent expand = action("EXPAND", "list.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING set, the expand run also broadcasts PLAYLIST_SAVED, which is
        // still in the received list because nothing clears it before the next await.
        run(expand, "PLAYLIST_EXPANDED");
        host.await(BROADCAST + "PLAYLIST_SAVED");
        Playlist expanded = getCurrentPlaylist();
        // Files come from the given array resource, while id, current track 1, position 5000,
        // shuffle and repeat 2 carry over from the loaded playlist.
        assertArrayEquals(host.app.getResources().getStringArray(android.R.array.emailAddressTypes), expanded.files);
        assertEquals("p1", expanded.id);
        assertEquals(1, expanded.currentTrack);
        assertEquals(5000, expanded.currentPosition);
        assertTrue(expanded.shuffleMode);
        assertEquals(2, expanded.repeatMode);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

        // Reloading the same file returns the expanded files, which shows the save after expanding
        // overwrote list.json.
        run(createLoadIntent(host.app, "list.json"), "PLAYLIST_LOADED");
        assertArrayEquals(expanded.files, getCurrentPlaylist().files);
    }

    @Test
    public void failedLoadsSayWhy() throws Exception {
        // A file that was never written yields NOT_FOUND.
        assertEquals("NOT_FOUND", run(createLoadIntent(host.app, "absent.json"), "PLAYLIST_NOT_LOADED"));

        new Playlist.PlaylistStore(new Playlist("old", "Old")).save(host.app, "old.json");
        // The 20 ms pause makes the file older than the 1 ms MAX_AGE_MILLISECS given below, so the
        // load reports STALE.
        Thread.sleep(20);
        assertEquals("STALE", run(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED"));

        // Mode 0 writes an app-private file whose text is not a playlist, so parsing fails with
        // ERROR_LOADING.
        try (OutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("ERROR_LOADING", run(createLoadIntent(host.app, "broken.json"), "PLAYLIST_NOT_LOADED"));

        // An empty file name yields an ERROR broadcast instead of PLAYLIST_NOT_LOADED, and
        // ERROR_LOADING is also the status readStatus returns afterwards.
        assertEquals("ERROR_LOADING", run(action("LOAD", ""), "ERROR"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(host.app));
    }

    @Test
    public void cancelledBuilderBuildsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "n");
        // Cancelling before tracks are added makes build() return null.
        builder.cancel();
        assertNull(builder.addTracks(FILES, FILES, FILES, FILES).build());
    }
}
