package com.torbelio.taso;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time. It broadcasts
 * DOWNLOADING, then PROGRESS while bytes arrive, and ends with DOWNLOADED, CANCELLED or ERROR
 * (with EXTRA_ERROR_MESSAGE), each carrying the request's extras. A failed or cancelled download
 * leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.torbelio.taso.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.torbelio.taso.FileDownloader.action.CANCEL";
    /**
     * PROGRESS is sent at most this often, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private Cancelable downloadTask;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        Cancelable task = new CancelToken();
        downloadTask = task;
        File file = new File(to);
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.torbelio.taso.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.torbelio.taso.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!task.isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL || done == total) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (task.isCancelled()) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            downloadTask = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String event) {
        Intent i = new Intent();
        i.setAction(BROADCAST + event);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            i.putExtras(request.getExtras());
        }
        return i;
    }

    private void broadcast(Intent request, String event) {
        broadcastManager.sendBroadcast(result(request, event));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent i = result(request, "PROGRESS");
        i.putExtra("com.torbelio.taso.extra.PROGRESS_BYTES", done);
        i.putExtra("com.torbelio.taso.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(Intent request, String message) {
        Intent i = result(request, "ERROR");
        i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(i);
    }
}
