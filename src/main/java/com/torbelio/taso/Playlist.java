package com.torbelio.taso;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks, held as parallel arrays of files, titles, descriptions and track types,
 * with the playback settings that go with it.
 */
public class Playlist {
    String id;
    String name;
    int currentTrack;
    long currentPosition;
    boolean shuffleMode;
    int repeatMode;
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        this(store.playlist.id, store.playlist.name);
        currentTrack = store.playlist.currentTrack;
        currentPosition = store.playlist.currentPosition;
        shuffleMode = store.playlist.shuffleMode;
        repeatMode = store.playlist.repeatMode;
        files = store.playlist.files;
        titles = store.playlist.titles;
        descriptions = store.playlist.descriptions;
        trackTypes = store.playlist.trackTypes;
    }

    /**
     * Reads and writes one playlist as JSON in the app's private files, with the time of the save.
     * state may be set to CANCELLED from another thread; a finished load or save then leaves it so.
     */
    static class PlaylistStore {
        enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        volatile StoreState state = StoreState.IDLE;
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; content that is not a playlist leaves the
         * state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.currentTrack = json.optInt("currentTrack");
                loaded.currentPosition = json.optLong("currentPosition");
                loaded.shuffleMode = json.optBoolean("shuffleMode");
                loaded.repeatMode = json.optInt("repeatMode");
                loaded.files = strings(json.optJSONArray("files"));
                loaded.titles = strings(json.optJSONArray("titles"));
                loaded.descriptions = strings(json.optJSONArray("descriptions"));
                loaded.trackTypes = strings(json.optJSONArray("trackTypes"));
                timestamp = json.optLong("timestamp");
                playlist = loaded;
                if (!isCancelled()) state = StoreState.LOADED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                text = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("currentTrack", playlist.currentTrack)
                        .put("currentPosition", playlist.currentPosition)
                        .put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode)
                        .put("files", new JSONArray(Arrays.asList(playlist.files)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
                        .put("timestamp", timestamp)
                        .toString();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!isCancelled()) state = StoreState.SAVED;
        }

        private static String[] strings(JSONArray array) {
            String[] result = new String[array != null ? array.length() : 0];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.optString(i);
            }
            return result;
        }
    }

    /**
     * Collects tracks and settings for a new playlist. Once cancelled, build gives null.
     */
    static class PlaylistBuilder {
        enum BuilderState { PENDING, RUNNING, BUILT, CANCELLED }

        volatile BuilderState state = BuilderState.PENDING;
        int currentTrack;
        long currentPosition;
        boolean shuffleMode;
        int repeatMode;
        private final String id;
        private final String name;
        private final List<String> files = new ArrayList<String>();
        private final List<String> titles = new ArrayList<String>();
        private final List<String> descriptions = new ArrayList<String>();
        private final List<String> trackTypes = new ArrayList<String>();

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = BuilderState.RUNNING;
                Collections.addAll(this.files, files);
                Collections.addAll(this.titles, titles);
                Collections.addAll(this.descriptions, descriptions);
                Collections.addAll(this.trackTypes, trackTypes);
            }
            return this;
        }

        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files.toArray(new String[0]);
            playlist.titles = titles.toArray(new String[0]);
            playlist.descriptions = descriptions.toArray(new String[0]);
            playlist.trackTypes = trackTypes.toArray(new String[0]);
            state = BuilderState.BUILT;
            return playlist;
        }
    }
}
