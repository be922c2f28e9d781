/*
 * Keeps one AudioCacheMap of audio download entries for the cache file named by currentFilename,
 * and hands loading, saving, downloading and cross-file updates to separate services. Clients
 * either bind to get this instance or send ACTION_* intents to onStartCommand; worker results come
 * back as local broadcasts to four receivers, which update the map and rebroadcast the outcome to
 * clients. pendingSaveFile and pendingLoadFile keep one saver and one loader job per file name,
 * and activeDownloads counts how many callers hold the foreground notification. When that count
 * drops back to zero, the map is saved if lastRequestTime is later than lastSavedTime, and the
 * service leaves the foreground. The saver intent carries only a file name, so the map to save is
 * left in the static cacheMaps registry under that name first.
 */
package com.torbelio.taso;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.torbelio.taso.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final delegate methods below forward to whatever map cacheMap refers to at call time.
 * When it is null, as it is after onDestroy, they return false, "" or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * markNotFound writes to this private preferences file.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * This is the key prefix: file "a.json" is recorded as boolean key "notfound_a.json" = true.
     */
    private static final String PREF_NOTFOUND = "notfound";

    /**
     * One channel id serves both the O+ channel created in onCreate and every notification built
     * by getNotificationBuilder.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Static, so it outlives any one service instance in the process. It is created lazily by
     * putMap. ConcurrentHashMap rejects null keys and values, which is why putMap removes the
     * entry for a null map and both accessors drop null or empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name, before the first putMap, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if(filename != null && filename.length()> 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Passing a null map unregisters the name. A null or empty name does nothing, so a service
     * without a current file never publishes its map.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length()> 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * This holds the name of the file whose saver job is in flight, and "" means none. startSaver
     * drops a second request for the same name, and AudioCacheSaverReceiver ignores results for
     * any other name.
     */
    private String pendingSaveFile;
    /**
     * This holds the name of the file whose loader job is in flight, and "" means none. It is
     * reset when the loader reports, so the same file can be loaded again.
     */
    private String pendingLoadFile;
    /**
     * This names the cache file that cacheMap belongs to. It is the fallback name for SAVE and
     * LOAD commands and the file saveIfChanged writes. It is stamped on each download as
     * AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell which cache a download belongs to.
     */
    String currentFilename = "";
    /**
     * This names a file whose load waits for the current save to end. The saver receiver starts it
     * after SAVED, CANCELLED or ERROR, and startLoader clears it once that load begins.
     */
    private String queuedFilename = "";

    /**
     * This is set when the saver reports SAVED.
     */
    private long lastSavedTime;
    /**
     * This is bumped on every map status change and on each completed load or merge. Example: a
     * request at 5000 and a save at 4000 give hasPendingChanges true; a save at 6000 gives false.
     */
    private long lastRequestTime;
    /**
     * This counts outstanding foreground holds. startForegroundNotification adds one;
     * stopForegroundNotification and the receivers' completion paths take one back and clamp the
     * count at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The set is dropped to null whenever it empties, so every read goes through
     * isPendingDownload, which checks for null first.
     */
    private Set<String> pendingDownloads; // downloads started within this session
                                                    // note: an entry can be fully downloaded or might be in the middle of downloading

    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        // This callback receives delete results reported by the map itself. Success becomes a
        // DELETED broadcast with key and path; failure becomes an ERROR broadcast carrying the
        // localized message that names the path.
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if(result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The field initializer runs before onCreate. onCreate still replaces this map when it is null
     * or EMPTY_MAP, and attaches the status listener that this initializer does not set.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * This is an optional extra listener. mapStatusListener calls it after the local broadcast
     * only when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * This listener is attached to every map the service adopts. Each status change counts as a
     * modification, and the change goes out to clients as BROADCAST_STATUS_CHANGE with the status
     * name and key.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            // Bumping lastRequestTime here is what makes hasPendingChanges true, so the next
            // saveIfChanged writes the map.
            lastRequestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torbelio.taso.extra.STATUS", status.name());
            intent.putExtra("com.torbelio.taso.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, so clients call the public methods
        // on the service directly instead of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every receiver below is registered with this local manager, so only broadcasts sent
        // inside this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Create notification channel for download progress
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left as EMPTY_MAP or null is replaced by a fresh one with the default size. This
        // way the delegate methods always have a map to use while the service is alive.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // This must be set here because the map from the field initializer was built without a
        // status listener.
        cacheMap.statusListener = mapStatusListener;

        // listener for downloader events
        if (downloaderReceiver == null) {
            // These are the five downloader outcomes; FileDownloaderReceiver branches on each of
            // them.
            IntentFilter receiverFilter = new IntentFilter("com.torbelio.taso.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.torbelio.taso.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.torbelio.taso.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.torbelio.taso.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.torbelio.taso.FileDownloader.broadcast.ERROR");
            // LocalBroadcastManager matches a broadcast only if every category on the intent
            // appears in the filter. The worker broadcasts need CATEGORY_DEFAULT listed here to be
            // delivered.
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        // listener for when audio properties are saved
        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.torbelio.taso.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.torbelio.taso.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.torbelio.taso.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Starting from "" means the first startSaver for any real file name passes the
                // duplicate check.
                pendingSaveFile = "";
            }
        }

        // listener for when audio properties are loaded from storage
        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.torbelio.taso.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.torbelio.taso.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.torbelio.taso.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.torbelio.taso.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                // Likewise, the first startLoader for any real name is not taken for a duplicate.
                pendingLoadFile = "";
            }
        }

        // service listener from AudioCacheUpdater
        if (updaterReceiver == null) {
            // These broadcasts report AudioCacheUpdater jobs, which FileDownloaderReceiver starts
            // for downloads that belong to another cache file.
            IntentFilter receiverFilter = new IntentFilter("com.torbelio.taso.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.torbelio.taso.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.torbelio.taso.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry one of the ACTION_* values. ACTION_SET_ITEM is
        // accepted and ignored, and any other action falls through to the return.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
            // nothing to do, the service only needs to be running
        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing FILENAME extra falls back to currentFilename. If both are empty,
            // startSaver quietly does nothing.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if( (filename == null || filename.length()==0) ) {
                if(currentFilename != null && currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only while lastRequestTime > lastSavedTime.
            // Example: a last change at 2000 and a last save at 3000 skip it. Without the flag,
            // the save always goes through, apart from the pending-file check in startSaver.
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || hasPendingChanges()) {
                save(filename);
            }
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if( (filename == null || filename.length()==0) ) {
                if(currentFilename != null && currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            // startLoader ignores an empty name and a file that is already loading.
            startLoader(filename);
        }
        else if(action.equals(ACTION_SET_ITEM)) {
            // not handled
        }
        else if(action.equals(ACTION_DOWNLOAD)) {
            // The autoplay flag and PendingIntent are passed on to the downloader. They come back
            // with the DOWNLOADED broadcast, which fires the PendingIntent.
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra("com.torbelio.taso.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.taso.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The boolean result is dropped here; success or failure reaches clients only through
            // the DELETED or ERROR broadcasts.
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: the system does not recreate the service just to redeliver a null
        // intent after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * The builder is built once and reused by downloadFile and PROGRESS updates. Each caller
     * overwrites the content text, and PROGRESS also overwrites the progress bar, before calling
     * build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one hold. All holds share one notification id, so repeated calls replace a
     * single notification instead of stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back one startForegroundNotification and leaves the foreground once none are left.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        // The count is clamped at zero because completion paths in the receivers also decrement
        // it. Extra releases leave it at zero rather than negative.
        if(activeDownloads<=0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * This saves under currentFilename only when something changed since the last save. An empty
     * currentFilename makes startSaver a no-op.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * This always asks for a save, apart from the pending-file check in startSaver.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered under the file name before the saver starts, because the intent
     * carries only the name. If a second file is saved while the first is pending, pendingSaveFile
     * switches to it, and the receiver then drops the first file's results. startForegroundService
     * requires the started service to enter the foreground promptly on Android O and later.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if(file != null && file.length()>0 && map != null) {
            if(!file.equals(pendingSaveFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putMap(file, map);
                saverIntent.putExtra(EXTRA_FILENAME, file);
                pendingSaveFile = file;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * The loader is started with plain startService. A repeat request for the file already loading
     * is dropped until its result arrives and resets pendingLoadFile.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(pendingLoadFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, file);
                pendingLoadFile = file;
                startService(loaderIntent);
                // if the audiocache being loaded is the same as the queued one, clear it out
                if (file.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * This makes file the current cache. If a map is already registered under that name, it is
     * adopted and gets this service's listeners. With merge, mergeFrom is called on it with the
     * outgoing map, unless both are the same object. Otherwise a fresh map is registered and the
     * loader is started. Its LOADED broadcast comes back through AudioCacheLoaderReceiver, which
     * calls this again and then finds whatever map is registered under the name. The outgoing map
     * stays registered under its old name.
     */
    final void switchToFile(String file, boolean merge) {
        // FIRST: get the audiocache items if it was already loaded
        AudioCacheMap tempMap = getMap(file);

        // CASE1: audiocache was already loaded/cached
        if(tempMap != null) {
            // Listeners are attached first so that any status changes during the merge are already
            // broadcast and counted as changes.
            tempMap.deleteCallback = mapListener;
            tempMap.statusListener = mapStatusListener;
            // CASE1.1: merge with the current audio cache
            if(merge && cacheMap != null && tempMap != cacheMap) {
                tempMap.mergeFrom(cacheMap);
            }
            cacheMap = tempMap;
        }
        // CASE2: audiocache doesn't exist locally.. load from disk
        else {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = mapStatusListener;
            putMap(file, cacheMap);
            startLoader(file);
        }

        // currentFilename is updated last. A LOADED broadcast for this file only passes the
        // receiver's check once the name has changed.
        currentFilename = file;
    }

    /**
     * This receiver handles results of the AudioCacheUpdater jobs started for downloads that
     * belong to another cache file. Only keys still in pendingDownloads release a foreground hold.
     * When the last hold goes, it saves if needed and then leaves the foreground, in that order.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbelio.taso.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Results without a key are ignored entirely, so neither clients nor the hold
                // count see them.
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra("com.torbelio.taso.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.taso.extra.AUTOPLAY_INTENT");
                    try {
                        if (autoplayIntent != null) {
                            autoplayIntent.send();
                        }
                    } catch (PendingIntent.CanceledException e) {}
                }
                if (isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        // Dropping the empty set keeps the invariant that pendingDownloads is null
                        // or non-empty.
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    //TODO: need to add request to save audios as well here?
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    // A download this session never marked as pending is still reported to
                    // clients, but the hold count is left alone.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.torbelio.taso.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                // A cancelled update sends no client broadcast; it only releases the hold for a
                // pending key.
                if (isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.torbelio.taso.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                // Errors are handled like cancellations: no client broadcast, only the release for
                // a pending key.
                if (isPendingDownload(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Listeners for items loaded from local storage
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result either merges another file into the current one (MERGE_AND_DELETE)
            // or completes a normal load of the current file.
            if ("com.torbelio.taso.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete) {
                    // This skips the merge when the loaded file is the current one, since merging
                    // a cache into itself would delete its own file. It also skips it when the
                    // name is empty.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) { // skip if file matches the current file
                        // Load the AudioCacheMap for this file and set to cacheMap
                        AudioCacheMap tempMap = getMap(filename);
                        // If the loader registered no map under that name, the whole merge is
                        // skipped and nothing is broadcast.
                        if (tempMap != null) {
                            tempMap.deleteCallback = mapListener;
                            tempMap.statusListener = mapStatusListener;
                            if(tempMap != cacheMap && cacheMap != null) {
                                tempMap.mergeFrom(cacheMap);
                            }
                            cacheMap = tempMap;
                            // After the merge, the adopted map is registered under
                            // currentFilename, so the current name now points at the merged data.
                            putMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded cache file lives.
                            File del = getFileStreamPath(filename);
                            String delPath = del.getAbsolutePath();
                            if(del.exists()) {
                                // The source file is deleted on a background task so the receiver
                                // does not block on file I/O.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // the result of deleting the merged file is ignored
                                    }
                                }).execute(delPath);
                            }
                            // This records in preferences that the merged source file no longer
                            // exists.
                            markNotFound(AudioCacheService.this, filename);
                            // remove the merged file's AudioCacheMap from cacheMaps
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // This marks the merged map as changed, so the next saveIfChanged
                            // writes it under currentFilename.
                            lastRequestTime = System.currentTimeMillis();
                            // Clients are told which file was merged in, not which file is
                            // current.
                            broadcastLoaded(filename);
                        }
                    }
                }
                else {
                    // Loads of a file the service is no longer showing are dropped without a
                    // broadcast.
                    if (filename.equals(currentFilename)) {
                        // Load the AudioCacheMap for this file and set to cacheMap
                        switchToFile(filename, true);
                        // if the audiocache being loaded is the same as the queued one, clear it out
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The load counts as a change, so the merged result is saved later.
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing this lets a later LOAD_CACHE for the same file start a fresh
                        // loader.
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.torbelio.taso.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete) {
                    // A missing merge source is recorded in preferences, and no error reaches
                    // clients.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            } else if ("com.torbelio.taso.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load currently pending is reported as cancelled; stale results are
                // ignored.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            } else if ("com.torbelio.taso.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors while merging are silent; only the pending normal load reports an ERROR.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each result is matched against pendingSaveFile, so results from an earlier save that was
     * replaced are dropped. All three outcomes free the save slot and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbelio.taso.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    return;
                }
                // From now on hasPendingChanges stays false until the next status change or load
                // bumps lastRequestTime.
                lastSavedTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                // The slot is freed before the queued loader starts, because a save may be
                // requested while that load runs.
                pendingSaveFile = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.torbelio.taso.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    return;
                }
                // The client is told about the cancellation before the slot is freed and the
                // queued load starts.
                broadcastCancelled(filename);
                pendingSaveFile = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.torbelio.taso.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    return;
                }
                // The error goes out as a generic ERROR broadcast with an empty FILE extra, and
                // the save slot is freed the same way.
                broadcastError();
                pendingSaveFile = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Strictly later, so equal times mean saved. Both fields start at 0, so a new service with no
     * status changes and no loads has nothing to save.
     */
    private boolean hasPendingChanges() {
        return (lastRequestTime>lastSavedTime);
    }

    /**
     * Listeners for items downloaded from remote storage
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String currentuserAudioCacheFilename = intent.getStringExtra("com.torbelio.taso.extra.AUDIO_CACHE_FILENAME");
            // downloadFile stamps each downloader intent with currentFilename. This is therefore
            // true for downloads started while the same file was current.
            final boolean isCurrentuserAudioCache = currentuserAudioCacheFilename != null && currentuserAudioCacheFilename.equals(currentFilename);
            if("com.torbelio.taso.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if(isCurrentuserAudioCache || cacheMap.isTracked(url)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Any download in progress for this cache is added to pendingDownloads,
                        // not just those started by downloadFile. That way its completion releases
                        // a foreground hold.
                        cacheMap.setStatus(url, CacheStatus.DOWNLOADING);
                        addPendingDownload(url);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, url);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        // The downloader's event is passed on to clients under this service's own
                        // action, with the same url and target path.
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if("com.torbelio.taso.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if(isCurrentuserAudioCache || cacheMap.isTracked(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status, so listeners that react to DOWNLOADED
                        // already see the item flagged.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheStatus.DOWNLOADED);
                        // check for auto play
                        boolean autoplay = intent.getBooleanExtra("com.torbelio.taso.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torbelio.taso.extra.AUTOPLAY_INTENT");
                            try {
                                if(autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {}
                        }
                        // This is worked out before the url leaves pendingDownloads, because
                        // removing it first would make isPendingDownload false.
                        boolean popDownloading = isCurrentuserAudioCache || isPendingDownload(url);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Clients learn of the download even when it started outside this session
                        // and takes no hold.
                        broadcastDownloaded(url, path);
                        //TODO: need to add request to save audios as well here?
                        if(popDownloading) {
                            activeDownloads--;
                            if(activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file's name is handed to
                    // AudioCacheUpdater with all of the original extras. The origin filename, key
                    // and path then replace the copied values. The updater's result returns
                    // through AudioCacheUpdaterReceiver. This runs whether or not cacheMap tracks
                    // the url.
                    if(!isCurrentuserAudioCache){
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be non-empty: the origin cache name, the url and
                        // the target path. Missing any of them skips the update.
                        if(currentuserAudioCacheFilename!=null && !currentuserAudioCacheFilename.isEmpty()) {
                            if(url!=null && !url.isEmpty()) {
                                if(toPath!=null && !toPath.isEmpty()) {
                                    // update the audio cache with the download key and path
                                    Intent i = new Intent("com.torbelio.taso.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if(intent != null) {
                                        i.putExtras(intent.getExtras());
                                    }
                                    i.putExtra("com.torbelio.taso.extra.AUDIO_CACHE_FILENAME", currentuserAudioCacheFilename);//filename of the origin/main audio cache e.g. the current user
                                    i.putExtra(EXTRA_KEY, url);
                                    i.putExtra(EXTRA_PATH, toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            }
            else if("com.torbelio.taso.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if(isCurrentuserAudioCache || cacheMap.isTracked(url)) {
                        // Both counts default to 0 when absent. The int casts below keep exact
                        // values only up to 2,147,483,647 bytes.
                        long downloadedBytes = intent.getLongExtra("com.torbelio.taso.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.torbelio.taso.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayText = "";
                        if(path!=null) {
                            // The text shows the part after the last '/' or, if there is none,
                            // after the last '\'. Example: "/files/audio/song.mp3" shows
                            // "song.mp3"; a path with neither separator is shown whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            displayText = (i>=0 ? path.substring(i + 1) : path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayText)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Notifying with the foreground notification's id updates that one
                        // notification in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.torbelio.taso.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if(isCurrentuserAudioCache || cacheMap.isTracked(url)) {
                        // The status is set for every matching url. The hold is released only for
                        // downloads of the current cache or ones still pending.
                        cacheMap.setStatus(url, CacheStatus.CANCELLED);
                        // check if download was recently created here
                        if(isCurrentuserAudioCache || isPendingDownload(url)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.torbelio.taso.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if (isCurrentuserAudioCache || cacheMap.isTracked(url)) {
                        cacheMap.setStatus(url, CacheStatus.ERROR);
                        // check for error message
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(url, error);
                        } else {
                            broadcastError();
                        }
                        // check if download was recently created here
                        if (isCurrentuserAudioCache || isPendingDownload(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
    THESE METHODS DELEGATE TO THE CACHEMAP
     */

    public final boolean isTracked(String key) {
        if(cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    /**
     * This is false for a null key and when no downloads are pending, since the set is then null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean hasCachedFile(String key) {
        if(cacheMap != null) {
            return cacheMap.hasCachedFile(key);
        }
        return false;
    }

    /**
     * This is a plain download: the cache is checked first, nothing plays when it finishes, and no
     * PendingIntent is passed.
     */
    public final boolean download(String remotePath) {
        return downloadFile(remotePath, false, false, null);
    }

    /**
     * Returns true when the url is already downloading, is already cached with an existing file,
     * or has just been handed to FileDownloader. It returns false for an empty path, while
     * offline, or when the map is null. Each path that does not start a download releases the hold
     * taken below. A started download keeps its hold until a receiver releases it.
     */
    public final boolean downloadFile(String remotePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A url already pending returns at once, without adding another foreground hold.
        if (isPendingDownload(remotePath)) {
            // just return true since it should be downloading now
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Reached on every call that is not already pending, before the cache and connectivity
        // checks. The paths that start no download release it again.
        startForegroundNotification(notification);
        // check if its already in cache
        if(cacheMap != null && remotePath != null && remotePath.length()>0) {
            // A cache entry whose file has disappeared does not count, so it falls through and is
            // downloaded again.
            if(!overwrite && cacheMap.hasCachedFile(remotePath)) {
                String path = cacheMap.getItemPath(remotePath);
                File pfile = new File(path);
                if(pfile.exists()) {
                    cacheMap.setStatus(remotePath, CacheStatus.READY);
                    broadcastAlreadyInCache(remotePath, path);
                    stopForegroundNotification();
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // The entry is marked queued and pointed at its pending path before the downloader
                // starts. The downloader's target is read back from the map.
                cacheMap.setStatus(remotePath, CacheStatus.QUEUED);
                String dirname = cacheMap.getDirectory();
                // The result of mkdirs is not checked; it returns false when the directory already
                // exists.
                new File(dirname).mkdirs();
                String filepath = cacheMap.getPendingPath(remotePath);
                cacheMap.setPath(remotePath, filepath);
                // start the downloader service
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, remotePath);
                String path = cacheMap.getItemPath(remotePath);
                downloaderIntent.putExtra(EXTRA_TO_PATH, path);
                downloaderIntent.putExtra("com.torbelio.taso.extra.ACCEPT_HEADER", "audio/*");
                // add autoplay param
                downloaderIntent.putExtra("com.torbelio.taso.extra.AUTOPLAY", autoplay);
                // pass the filename for broadcast later
                downloaderIntent.putExtra("com.torbelio.taso.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // The start time and the current cache name travel with the request and come back
                // in the downloader's broadcasts.
                downloaderIntent.putExtra("com.torbelio.taso.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.torbelio.taso.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                // add prohibited mime types
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.torbelio.taso.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloaderIntent);
                // The url is marked pending only after the downloader has started. A second call
                // then returns early instead of starting a duplicate download.
                addPendingDownload(remotePath);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * The set is recreated here whenever it was dropped for being empty. A url added twice is
     * stored once.
     */
    private void addPendingDownload(String remotePath) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(remotePath);
    }

    /**
     * Returns true once the url has a cached entry. This happens before the background deletion
     * finishes, and even when the stored path is empty. The result reaches clients later as a
     * DELETED or ERROR broadcast. It returns false when offline, for an empty key, or when nothing
     * is cached.
     */
    public final boolean deleteCachedFile(final String remotePath) {
        if(cacheMap != null) {
            if (remotePath != null && remotePath.length() > 0 && ConnectivityChecker.isConnected()) {
                if (cacheMap.hasCachedFile(remotePath)) {
                    final String path = cacheMap.getItemPath(remotePath);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setFlag(remotePath, false);
                                        cacheMap.setStatus(remotePath, CacheStatus.READY);
                                        broadcastDeleted(remotePath, path);
                                    } else {
                                        broadcastErrorMessage(remotePath, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // If the file is already gone, the entry is cleared right away and no
                            // broadcast is sent.
                            cacheMap.setFlag(remotePath, false);
                            cacheMap.setStatus(remotePath, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if(cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final void setItemFlag(String key, boolean flag) {
        if(cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final String getItemPath(String key) {
        if(cacheMap != null) {
            return cacheMap.getItemPath(key);
        }
        return "";
    }

    public final String getItemName(String key) {
        if(cacheMap != null) {
            return cacheMap.getItemName(key);
        }
        return "";
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheStatus status) {
        if(cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    /**
     * Each BROADCAST_* action below is this prefix plus a suffix, for example
     * "com.torbelio.taso.AudioCache.broadcast.SAVED". The worker services' own broadcast actions
     * are separate literals in the receivers above.
     */
    public static final String LOCAL_BROADCAST_ACTION = "com.torbelio.taso.AudioCache.broadcast.";

    public static final String ACTION_SAVE_CACHE = "com.torbelio.taso.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.torbelio.taso.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.torbelio.taso.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.torbelio.taso.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.torbelio.taso.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.torbelio.taso.AudioCache.action.DELETE";

    public static final String BROADCAST_STATUS_CHANGE = LOCAL_BROADCAST_ACTION + "STATUS_CHANGE";
    public static final String BROADCAST_SAVED = LOCAL_BROADCAST_ACTION + "SAVED";
    public static final String BROADCAST_LOADED = LOCAL_BROADCAST_ACTION + "LOADED";
    public static final String BROADCAST_CANCELLED = LOCAL_BROADCAST_ACTION + "CANCELLED";
    public static final String BROADCAST_DOWNLOADING = LOCAL_BROADCAST_ACTION + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = LOCAL_BROADCAST_ACTION + "DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = LOCAL_BROADCAST_ACTION + "ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = LOCAL_BROADCAST_ACTION + "DELETED";
    public static final String BROADCAST_ERROR = LOCAL_BROADCAST_ACTION + "ERROR";
    public static final String EXTRA_KEY = "com.torbelio.taso.extra.KEY";
    public static final String EXTRA_FILENAME = "com.torbelio.taso.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.torbelio.taso.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.torbelio.taso.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.torbelio.taso.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.torbelio.taso.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.torbelio.taso.extra.OVERWRITE";
    public static final String EXTRA_PATH = "com.torbelio.taso.extra.PATH";
    public static final String EXTRA_MERGE_AND_DELETE = "com.torbelio.taso.extra.MERGE_AND_DELETE";

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Teardown order matters. The receivers are unregistered first, which also clears
     * pendingSaveFile, so the final saveIfChanged is not dropped by the pending-file check. The
     * save runs while cacheMap and currentFilename are still set. After that the listeners are
     * detached, because the saved map stays in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // check and save audio changes
        saveIfChanged();

        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager and adds CATEGORY_DEFAULT. A
     * client filter must list that category, or the broadcast will not match.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is used for the service's own downloads and for updates reported by AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String remotePath, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, remotePath);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is sent instead of starting a download when the cached file already exists; the map
     * item is set to READY first.
     */
    private void broadcastAlreadyInCache(final String remotePath, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, remotePath);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String remotePath, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, remotePath);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends no message and an empty FILE extra. Clients cannot
     * tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.taso.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String remotePath, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.torbelio.taso.extra.FILE", remotePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Nothing is written for a null or empty name. apply() writes to disk in the background, but
     * the in-memory value changes at once.
     */
    private static void markNotFound(final Context context, final String filename) {
        if(filename != null && filename.length()>0) {
            SharedPreferences settings = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    final String pref = PREF_NOTFOUND + "_" + filename;
                    editor.putBoolean(pref, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every AudioCacheMap the service builds gets this size argument.
     */
    static int defaultCacheSize() {
        return 1024;
    }
}
