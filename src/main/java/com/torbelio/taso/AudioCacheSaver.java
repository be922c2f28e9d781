/*
 * Saves an in-memory audio cache map, found by file name through AudioCacheService.getMap, to that
 * file and reports the result by local broadcast. On Android O and later, each start request moves
 * the service to the foreground with a quiet notification on the channel created in onCreate. The
 * foreground flag records this so that onHandleIntent, a cancel request or onDestroy can leave the
 * foreground. A cancel request is acted on in onStartCommand on the main thread by cancelling the
 * shared saveTask token, which the worker passed to the save; the worker reads that token
 * afterwards to choose CANCELLED or SAVED.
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

import java.io.IOException;

/**
 * Each start intent is handled one at a time on the IntentService worker thread. Every handled
 * save ends in exactly one local broadcast: SAVED, CANCELLED or ERROR, each carrying the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same channel id is used by AudioCacheUpdater, so both services post to one notification
     * channel.
     */
    private static String channelId = "audio_cache";
    /**
     * AudioCacheUpdater uses the same id too, so its notification takes the same slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True only while startForeground is in effect; it is set on the main thread and cleared on
     * either thread.
     */
    private boolean foreground;
    /**
     * The worker thread writes this token and the main thread cancels it, so it is the only link
     * between a cancel request and a running save.
     */
    private Cancelable saveTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            // Low importance, a hidden lock screen entry, and no badge, lights or vibration keep
            // the saving notice silent.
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

        // Cancels a save still running on the worker, so the service does not keep writing after
        // it is torn down.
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
            // Stops the current save through its token, then stops the whole service, not just
            // this request, so onDestroy runs as well.
            if (action != null && action.equals("com.torbelio.taso.AudioCacheSaver.action.CANCEL")) {
                if (saveTask != null) {
                    saveTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including cancel intents, which
        // the worker then skips.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // cancelling is handled in onStartCommand
        if ("com.torbelio.taso.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) return;
        final String cacheFile = intent.getStringExtra("com.torbelio.taso.extra.FILENAME");

        // A null map means nothing is held for this name, and the request ends as ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getMap(cacheFile);

        boolean complete = false;

        if (cacheMap != null) {
            // A null or empty file name also ends as ERROR, even when a map was found.
            if (cacheFile != null && cacheFile.length() > 0) {
                // Kept locally too: onDestroy on the main thread may clear saveTask during save.
                final Cancelable task = saveTask = new CancelToken();

                try {
                    // Blocks the worker until the write ends. A cancel is found by checking the
                    // token afterwards, while an IOException falls through to ERROR.
                    cacheMap.save(this, cacheFile, task);
                    if (task.isCancelled()) {
                        Intent i = new Intent();
                        i.setAction("com.torbelio.taso.AudioCacheSaver.broadcast.CANCELLED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            // The request's extras are copied into every result so that a receiver
                            // can match the result to its request.
                            i.putExtras(intent.getExtras());
                        }

                        broadcastManager.sendBroadcast(i);
                        complete = true;
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.torbelio.taso.AudioCacheSaver.broadcast.SAVED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }

                        broadcastManager.sendBroadcast(i);
                        complete = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // complete stays false for a null map, a bad file name or an IOException during save.
        if (!complete) {
            Intent i = new Intent();
            i.setAction("com.torbelio.taso.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }

            broadcastManager.sendBroadcast(i);
        }

        // Leaves the foreground after each request; the next start request enters it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
