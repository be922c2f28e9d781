/*
 * Robolectric tests of the audio cache service, its map and its loader, saver and updater
 * services. A shared host is built with every broadcast action the tests wait on, and each test
 * checks results by awaiting or finding those broadcasts. Services come from Robolectric
 * controllers and are destroyed in tearDown. Work that onStartCommand hands to another started
 * service only runs when a test calls host.runStartedServices, while Host.run runs a single
 * intent.
 */
package com.torbelio.taso;

import static com.torbelio.taso.AudioCacheService.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.torbelio.taso.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Besides the service's own broadcasts, this covers the updater's SAVED, ERROR and CANCELLED
     * actions and the saver's CANCELLED action, which the later tests await.
     */
    private final Host host = new Host(BROADCAST_STATUS_CHANGE, BROADCAST_SAVED, BROADCAST_LOADED,
            BROADCAST_DELETED, BROADCAST_ERROR, "com.torbelio.taso.AudioCacheUpdater.broadcast.SAVED",
            "com.torbelio.taso.AudioCacheUpdater.broadcast.ERROR", "com.torbelio.taso.AudioCacheSaver.broadcast.CANCELLED",
            "com.torbelio.taso.AudioCacheUpdater.broadcast.CANCELLED");
    /**
     * Every service built by newService is recorded here so tearDown can destroy it, even when a
     * test fails partway.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();

    /**
     * Only create() is run, so the service has no started command until a test calls
     * onStartCommand itself.
     */
    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        // Services are destroyed before host.close runs.
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
        host.close();
    }

    /**
     * Builds an intent with an action and one string extra, which the tests pass straight to
     * onStartCommand.
     */
    private static Intent request(String action, String extra, String value) {
        return new Intent(action).putExtra(extra, value);
    }

    @Test
    public void boundClientSetsStatusAndReadsItem() {
        // The cast assumes onBind returns a ServiceBinder that holds this service, which the
        // assertions below depend on.
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) newService().onBind(new Intent())).getService();

        service.setItemStatus("http://h/a.mp3", CacheStatus.QUEUED);

        // The status-change broadcast carries the status name and the item key.
        Intent change = host.await(BROADCAST_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra("com.torbelio.taso.extra.STATUS"));
        assertEquals("http://h/a.mp3", change.getStringExtra("com.torbelio.taso.extra.FILE"));
        assertTrue(service.isTracked("http://h/a.mp3"));
        assertEquals(CacheStatus.QUEUED, service.getItem("http://h/a.mp3").status);
    }

    @Test
    public void savedCacheLoadsBackWhenSwitchedTo() {
        AudioCacheService service = newService();
        service.setItemFlag("k", true);
        service.setItemStatus("k", CacheStatus.DOWNLOADED);

        // Saving is handed to a started service, which only writes the file once
        // runStartedServices runs.
        service.onStartCommand(request(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved"), 0, 1);
        host.runStartedServices();
        assertEquals("saved", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        // nothing changed since: no new save
        service.onStartCommand(request(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved").putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        // With EXTRA_ONLY_IF_CHANGED and nothing set since the last save, no service is started at
        // all.
        assertNull(org.robolectric.Shadows.shadowOf(host.app).peekNextStartedService());

        // Null is put for "saved" before switching, so the items checked below have to come from
        // the file written above.
        AudioCacheService.putMap("saved", null);
        AudioCacheService other = newService();
        other.switchToFile("saved", false);
        host.runStartedServices();
        host.await(BROADCAST_LOADED);
        assertTrue(other.hasCachedFile("k"));
        assertEquals(CacheStatus.DOWNLOADED, other.getItem("k").status);
    }

    @Test
    public void loadOfMissingFileIsAnError() {
        // A file that was never written gives BROADCAST_ERROR, and find returns null because no
        // LOADED broadcast was sent.
        newService().onStartCommand(request(ACTION_LOAD_CACHE, EXTRA_FILENAME, "missing"), 0, 1);
        host.runStartedServices();
        host.await(BROADCAST_ERROR);
        assertNull(host.find(BROADCAST_LOADED));
    }

    @Test
    public void mergeAndDeleteTakesTheFilesItemsAndDeletesIt() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("merged", CacheStatus.DOWNLOADED);
        // Saved with a fresh, uncancelled token so the file really exists before the loader runs.
        map.save(host.app, "tomerge", new CancelToken());
        AudioCacheService service = newService();

        Host.run(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "tomerge")
                .putExtra(EXTRA_MERGE_AND_DELETE, true));

        assertEquals("tomerge", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem("merged").status);
        // Deletion may finish after the LOADED broadcast, so this waits until the file is gone
        // instead of checking once.
        Host.until(() -> !host.app.getFileStreamPath("tomerge").exists());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = newService();
        File file = File.createTempFile("cached", ".mp3");
        // A path plus the flag below make the service treat u1 as a cached file, so the delete
        // request has something to remove.
        service.cacheMap.setPath("u1", file.getPath());
        service.setItemFlag("u1", true);

        service.onStartCommand(request(ACTION_DELETE, EXTRA_FROM_URI, "u1"), 0, 1);
        // The deleted path comes back in EXTRA_TO_PATH, and afterwards both the file and the cache
        // entry are gone.
        assertEquals(file.getPath(), host.await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile("u1"));

        // A folder that still holds a subfolder cannot be deleted, so the error message is the
        // formatted string containing its path.
        File folder = file.getParentFile().toPath().resolve("full").toFile();
        new File(folder, "inside").mkdirs();
        service.cacheMap.setPath("u2", folder.getPath());
        service.setItemFlag("u2", true);
        service.onStartCommand(request(ACTION_DELETE, EXTRA_FROM_URI, "u2"), 0, 1);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void updaterMarksDownloadInAnotherCacheFile() throws Exception {
        Intent update = new Intent("com.torbelio.taso.AudioCacheUpdater.action.SET_DOWNLOADED")
                .setClass(host.app, AudioCacheUpdater.class)
                .putExtra("com.torbelio.taso.extra.AUDIO_CACHE_FILENAME", "userB")
                .putExtra(EXTRA_KEY, "http://h/b.mp3");
        // A copy is run first; it has no EXTRA_PATH and must fail, and putExtra below changes only
        // the original intent.
        Host.run(new Intent(update));
        host.await("com.torbelio.taso.AudioCacheUpdater.broadcast.ERROR");

        Host.run(update.putExtra(EXTRA_PATH, "/music/b.mp3"));
        host.await("com.torbelio.taso.AudioCacheUpdater.broadcast.SAVED");
        AudioCacheMap map = new AudioCacheMap();
        // Reading the file back with a fresh token shows the updater wrote path, cached flag and
        // DOWNLOADED status into "userB".
        map.load(host.app, "userB", new CancelToken());
        assertEquals("/music/b.mp3", map.getItemPath("http://h/b.mp3"));
        assertTrue(map.hasCachedFile("http://h/b.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, map.getItem("http://h/b.mp3").status);
    }

    /** A saver whose service is destroyed while it writes the cache file. */
    public static class SaverDestroyedWhileWriting extends AudioCacheSaver {
        /**
         * Calling onDestroy just before the file is opened makes the service count as destroyed
         * while it writes, so it must report CANCELLED.
         */
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    /** An updater whose service is destroyed while it writes the cache file. */
    public static class UpdaterDestroyedWhileWriting extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void serviceDestroyedDuringSaveReportsCancelled() {
        AudioCacheService.putMap("going", new AudioCacheMap());
        // onHandleIntent is called directly, so the saver needs no action, only the filename of a
        // map put beforehand.
        Robolectric.buildService(SaverDestroyedWhileWriting.class).create().get()
                .onHandleIntent(new Intent().putExtra(EXTRA_FILENAME, "going"));
        host.await("com.torbelio.taso.AudioCacheSaver.broadcast.CANCELLED");

        Robolectric.buildService(UpdaterDestroyedWhileWriting.class).create().get()
                .onHandleIntent(new Intent("com.torbelio.taso.AudioCacheUpdater.action.SET_DOWNLOADED")
                        .putExtra("com.torbelio.taso.extra.AUDIO_CACHE_FILENAME", "going")
                        .putExtra(EXTRA_KEY, "k").putExtra(EXTRA_PATH, "/p/k.mp3"));
        host.await("com.torbelio.taso.AudioCacheUpdater.broadcast.CANCELLED");
    }

    @Test
    public void mapRoundTripKeepsEveryFieldAndCancelledWorkDoesNothing() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("k", "/p/k.mp3");
        map.setProgressStatus("k", 42, CacheStatus.CANCELLED);
        map.setDownloaded("k", true);
        // A token cancelled before use: saving with it writes no file, and loading with it leaves
        // the map without the key.
        CancelToken cancelled = new CancelToken();
        cancelled.cancel();

        map.save(host.app, "cancelled", cancelled);
        assertFalse(host.app.getFileStreamPath("cancelled").exists());

        map.save(host.app, "roundtrip", new CancelToken());
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(host.app, "roundtrip", cancelled);
        assertFalse(loaded.isTracked("k"));
        loaded.load(host.app, "roundtrip", new CancelToken());
        CacheItem item = loaded.getItem("k");
        assertEquals("/p/k.mp3", item.path);
        assertEquals(42, item.progress);
        assertEquals(CacheStatus.CANCELLED, item.status);
        assertTrue(item.downloaded);
    }

    @Test
    public void pastCapacityLeastRecentlyUsedIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and the listener records key and delete result for each dropped item.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("first", first.getPath());
        map.setDownloaded("first", true);
        map.setStatus("second", CacheStatus.READY);
        // Reading "first" makes it the most recently used, so "second" becomes the oldest.
        map.getItem("first");

        // The third item pushes out "second", which had no path, and the listener gets no call.
        map.setStatus("third", CacheStatus.READY);
        assertTrue(map.isTracked("first"));
        assertFalse(map.isTracked("second"));
        assertTrue(deleted.isEmpty());

        // The fourth item now pushes out "first": its temp file is deleted and the listener gets
        // key "first" with result true.
        map.setStatus("fourth", CacheStatus.READY);
        assertFalse(map.isTracked("first"));
        assertFalse(first.exists());
        assertEquals("[first true]", deleted.toString());
    }
}
