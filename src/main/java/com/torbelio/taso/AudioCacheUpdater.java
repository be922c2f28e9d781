/*
 * Marks one key in an audio cache file as downloaded. It loads the file into a new AudioCacheMap,
 * sets that key's path, downloaded flag and DOWNLOADED status, saves the map back, and reports
 * SAVED, CANCELLED or ERROR by local broadcast. Foreground handling and cancelling work as in
 * AudioCacheSaver: onStartCommand enters the foreground on Android O and later, and it cancels the
 * saveTask token on the main thread when a CANCEL request arrives. The worker hands this token
 * first to the load and then to the save. For example, a request with a file name, key and path,
 * whose cache file does not exist yet, loads nothing, sets the three values for that key and sends
 * SAVED if the save succeeds.
 */
package com.torbelio.taso;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True only while startForeground is in effect; onHandleIntent, a cancel request or onDestroy
     * clears it.
     */
    private boolean foreground;
    /**
     * Holds the token of the load or save now running, so a cancel request on the main thread can
     * stop it.
     */
    private Cancelable saveTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            mChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mgr.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {

        // Stops a load or save still running on the worker when the service is destroyed.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Before Android O, no notification is shown and the service runs in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notify = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notify);
            }
            String action = intent.getAction();
            // Cancels whichever step is running and stops the whole service, so onDestroy also
            // runs.
            if (action != null && action.equals("com.torbelio.taso.AudioCacheUpdater.action.CANCEL")) {
                if (saveTask != null) {
                    saveTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel intents included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Every outcome breaks out of this labelled block, so the foreground teardown at the end
        // runs once per request.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            // Only SET_DOWNLOADED does work. A null intent, a CANCEL or any other action sends no
            // broadcast.
            if ("com.torbelio.taso.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFile = intent.getStringExtra("com.torbelio.taso.extra.AUDIO_CACHE_FILENAME");
                // The file name, key and path must each be non-null and non-empty; if any is
                // missing, the request ends as ERROR.
                if (cacheFile != null && cacheFile.length() > 0) {
                    final String key = intent.getStringExtra("com.torbelio.taso.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.torbelio.taso.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // The map starts empty, so what is saved is the file's stored contents
                            // plus this key's update.
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            // Kept locally too: onDestroy on the main thread may clear saveTask
                            // while load or save runs.
                            Cancelable task = saveTask = new CancelToken();

                            try {
                                cacheMap.load(this, cacheFile, task);
                                // A cancelled load ends as CANCELLED with no save, so a map whose
                                // load was cancelled is never written back.
                                if (task.isCancelled()) {
                                    saveTask = null;
                                    broadcastCancelled(intent);
                                    break handle;
                                }
                            } catch (FileNotFoundException e) {
                                // a missing cache file is not an error
                            } catch (IOException e) {
                                // FileNotFoundException extends IOException, so the earlier clause
                                // catches it first. Any other read failure ends as ERROR and
                                // leaves the file untouched.
                                e.printStackTrace();
                                saveTask = null;
                                broadcastError(intent);
                                break handle;
                            }
                            // No token is held between load and save, so a cancel arriving then
                            // has nothing to stop and the save still runs.
                            saveTask = null;

                            // All three entries are keyed by key.
                            cacheMap.setPath(key, path);
                            cacheMap.setDownloaded(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            if (cacheFile != null && cacheFile.length() > 0) {
                                // The save gets a new token, so a cancel aimed at the load does
                                // not carry over to it.
                                task = saveTask = new CancelToken();

                                try {
                                    cacheMap.save(this, cacheFile, task);
                                    if (task.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handle;
                                    } else {
                                        saveTask = null;
                                        Intent i = new Intent();
                                        i.setAction("com.torbelio.taso.AudioCacheUpdater.broadcast.SAVED");
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            i.putExtras(intent.getExtras());
                                        }

                                        broadcastManager.sendBroadcast(i);
                                        break handle;
                                    }
                                } catch (IOException e) {
                                    // A failed save falls through to the ERROR broadcast below.
                                    e.printStackTrace();
                                }
                            }

                            // Reached only when the save threw; all successful and cancelled paths
                            // have already left the block.
                            broadcastError(intent);
                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            } else if ("com.torbelio.taso.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Leaves the foreground after each request; the next start request enters it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Copies the request's extras, such as key and path, so a receiver can tell which update was
     * cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.torbelio.taso.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the request's extras so a receiver can tell which update failed.
     */
    private void broadcastError(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.torbelio.taso.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(i);
    }
}
