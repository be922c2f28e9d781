package com.torbelio.taso;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new AudioCacheMap and registers it with AudioCacheService.putMap. Every
 * handled load ends in one local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each
 * carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private Cancelable loadTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here on the main thread, so a CANCEL reaches the running load without waiting
        // in the queue.
        if (intent != null && "com.torbelio.taso.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.torbelio.taso.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String cacheFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        if (cacheFile != null && cacheFile.length() > 0) {
            AudioCacheMap cacheMap = new AudioCacheMap();
            Cancelable task = new CancelToken();
            loadTask = task;
            try {
                cacheMap.load(this, cacheFile, task);
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putMap(cacheFile, cacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            loadTask = null;
        }

        Intent i = new Intent();
        i.setAction("com.torbelio.taso.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(i);
    }
}
