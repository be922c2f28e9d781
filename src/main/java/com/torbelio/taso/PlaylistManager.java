/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a store from a file, checks its age
 * and makes the result the shared current playlist. An EXPAND rebuilds that current playlist with
 * tracks from string array resources, replaces it, and can then save it; a SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus in private shared preferences, which the
 * static helpers read back for other components. A CANCEL is handled in onStartCommand on the main
 * thread, marking the store and builder held in the volatile fields so that a running request
 * stops.
 */
package com.torbelio.taso;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists in the background
 * and reports the results as local broadcasts.
 */
public class PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is read by the static accessors and by
     * onHandleIntent across requests.
     */
    private static Playlist currentPlaylist;

    /**
     * These four are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so nothing may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() { super("PlaylistManager"); }

    // the playlist last loaded or expanded by this service, shared with its clients
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) { currentPlaylist = newCurrentPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A store that is still loading, or saving while the status is not SAVING, is marked
        // cancelled; a save that the status reports as in progress is left to finish.
        if(status != PlaylistStatus.SAVING && playlistStore != null) {
            if(playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING
                    || playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING) playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if(playlistBuilder != null) {
            if(playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING
                    || playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING) playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the request the worker is running.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistStore != null) playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if(playlistBuilder != null) playlistBuilder.cancel();

                // The CANCEL intent is still passed on to the queue below, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action; each branch sets a status first, so readStatus reports the work as
     * under way before any file or resource is touched.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                final long maxAge = intent.getLongExtra("com.torbelio.taso.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING; broadcastError omits
                // the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked before the null test, so a cancelled load is reported as
                // CANCELLED_LOADING through the error broadcast rather than as
                // PLAYLIST_NOT_LOADED. The builder may be one left over from an earlier EXPAND.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist == null) {
                    Intent loadErrorIntent = new Intent();
                    loadErrorIntent.setAction("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    loadErrorIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.STATUS", status.name());
                    loadErrorIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(loadErrorIntent);
                    return;
                }

                if (loadedPlaylist != null) {
                    Intent loadCompleteIntent = new Intent();
                    loadCompleteIntent.setAction("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so getCurrentPlaylist already returns
                    // it when receivers run.
                    currentPlaylist = loadedPlaylist;

                    loadCompleteIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME", filename);
                    loadCompleteIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                    broadcastManager.sendBroadcast(loadCompleteIntent);
                }
                return;
            }

            if ("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // see what was loaded, if anything, and try to expand the playlist
                Playlist oldPlaylist = currentPlaylist;
                // Expanding needs a playlist from an earlier LOAD or EXPAND; without one the error
                // carries neither filename nor id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // Each resource id defaults to 0 when the extra is absent.
                int oldTitlesResourceId = intent.getIntExtra("com.torbelio.taso.PlaylistManager.extra.TITLES_RES_ID", 0);
                int oldDescriptionsResourceId = intent.getIntExtra("com.torbelio.taso.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int oldTrackTypesResourceId = intent.getIntExtra("com.torbelio.taso.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                int oldFilesResourceId = intent.getIntExtra("com.torbelio.taso.PlaylistManager.extra.FILES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME");
                // True only when the flag is set and the name is not the empty string; a null name
                // passes the first test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.torbelio.taso.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field rather than a local so that a CANCEL or onDestroy can
                        // cancel it while addTracks or build runs.
                        playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistBuilder != null) {
                            String[] oldFiles = resources.getStringArray(oldFilesResourceId);
                            String[] oldTitles = resources.getStringArray(oldTitlesResourceId);
                            String[] oldDescriptions = resources.getStringArray(oldDescriptionsResourceId);
                            String[] oldTrackTypes = resources.getStringArray(oldTrackTypesResourceId);

                            // Carries over the playback track, position, shuffle and repeat mode,
                            // so the expanded playlist resumes where the old one was.
                            playlistBuilder.currentTrack = oldPlaylist.currentTrack;
                            playlistBuilder.currentPosition = oldPlaylist.currentPosition;
                            playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
                            playlistBuilder.repeatMode = oldPlaylist.repeatMode;
                            newPlaylist = playlistBuilder.addTracks(oldFiles, oldTitles, oldDescriptions, oldTrackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during building is reported with the old id, and the
                // current playlist stays unchanged.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // The order is status, player, shared playlist, broadcast, then the optional save,
                // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Playback follows the expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent expansionCompleteIntent = new Intent();
                    expansionCompleteIntent.setAction("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expansionCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    expansionCompleteIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                    broadcastManager.sendBroadcast(expansionCompleteIntent);
                }

                if (saveAfterExpanding) savePlaylist(newPlaylist, fileName);
                return;
            }

            if ("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current at this moment; if nothing has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String saveFilename = intent.getStringExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, saveFilename);
                return;
            }

            if ("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.action.CANCEL".equals(action)) {
                // already covered by onStartCommand, see above
                return;
            }
        }
    }

    /**
     * Attempts to load a single Playlist from disk.
     *
     * @param filename        Name of the playlist file to load.
     * @param maximumAgeInMs  Objects that are older than this value in milliseconds will not be used;
     *                        0 or less means no limit.
     * @return the loaded Playlist, null on failure
     */
    private Playlist loadPlaylist(String filename, long maximumAgeInMs) {
        // Returns null for a failed, cancelled, missing or stale file; the reason is left in
        // status for the caller's broadcast.
        Playlist playlist = null;

        // Assigned to the field before loading so that a CANCEL arriving during load can mark it.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before load, so the age is measured from the start of the read.
                long timeLoaded = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A FAILED store is reported as ERROR_LOADING; a cancelled one returns null
                // without a new status.
                if (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStore.isCancelled() || playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) return null;
                // Example: a store stamped 2 hours earlier gives 7,200,000 ms, within the one-day
                // default of 86,400,000, so it is FRESH; a stamp later than the clock gives a
                // negative value and is STALE unless the limit is 0 or less.
                long timeSinceLoad = timeLoaded - playlistStore.timestamp;
                if (maximumAgeInMs <= 0L || (timeSinceLoad >= 0 && timeSinceLoad <= maximumAgeInMs)) {
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);

                    // The player is told only about fresh playlists; stale ones produce no
                    // Playlist at all.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Attempts to save a single Playlist.
     *
     * @param playlist   Playlist to be saved.
     * @param outputName Filename to use.
     */
    private void savePlaylist(Playlist playlist, String outputName) {
        // Fails before creating a store, so a bad request does not replace the playlistStore
        // field.
        if(playlist == null || outputName == null || "".equals(outputName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Held in the field so a CANCEL can mark it; onDestroy leaves it alone because the status
        // is SAVING.
        Playlist.PlaylistStore saveStore = new Playlist.PlaylistStore(playlist);
        playlistStore = saveStore;
        if (saveStore == null) return;

        try {
            playlistStore.save(this, outputName);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(outputName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputName, null);
            return;
        }
    }

    /**
     * Keeps the in-memory value and the persisted one in step; each call writes to shared
     * preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }
    /**
     * Stores a single status value, always of type {@link String}.
     *
     * @param key   Key to use.
     * @param value Value to store.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // The same preferences file and key are read by readStatus, so both must be changed
        // together.
        SharedPreferences prefs = getSharedPreferences("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, value.name());
        // commit writes synchronously on the calling thread, so the status is on disk before the
        // next step runs.
        editor.commit();
    }

    /**
     * Read the current status from shared preferences.
     *
     * @param context {@link Context} required to access shared preferences
     * @return {@link PlaylistStatus} found, or UNKNOWN if it was not saved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name;
        // saveStatus only ever stores names.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }
    /**
     * These helpers read the persisted status rather than a field, so they work from any component
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an {@link Intent} to start loading a single Playlist.
     *
     * @param context  Context to create the Intent from.
     * @param filename Filename to load.
     * @return Intent using the load action and the necessary extras.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns the age check off, so a load started this way never yields
        // STALE.
        Intent intent = new Intent("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.torbelio.taso.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String savedFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME", savedFilename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    /**
     * The status name tells receivers which operation failed and how; filename and id extras
     * appear only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) errorIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null) errorIntent.putExtra("com.torbelio.taso.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every action and broadcast name used in this class begins with this string; the extra keys
     * do not.
     */
    public static String getActionPrefix() { return ("com.torbelio.taso.Audioplayer_1590865055_98075e61e8.PlaylistManager."); }
}
