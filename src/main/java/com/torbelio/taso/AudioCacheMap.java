package com.torbelio.taso;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.torbelio.taso.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items keyed by download URL, kept in least recently used order. Past its capacity the
 * least recently used item is dropped and its downloaded file deleted, reported to deleteCallback.
 * Every method locks the map, since the service, the saver and the loader use it from different
 * threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    boolean result = new File(item.path).delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(eldest.getKey(), item.path, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Writes every item to filename in the app's private files. A cancelled save writes nothing.
     */
    public void save(Context context, String filename, Cancelable cancelable) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        }
        if (cancelable.isCancelled()) {
            return;
        }
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items saved in filename to this map. A missing file throws FileNotFoundException;
     * a cancelled load stops between items.
     */
    public void load(Context context, String filename, Cancelable cancelable) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0 && !cancelable.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                try {
                    item.status = CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown status in " + filename, e);
                }
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Puts other's items into this map, replacing items under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path != null ? path : "";
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * The flag is the downloaded flag.
     */
    public void setFlag(String key, boolean flag) {
        setDownloaded(key, flag);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressStatus(String key, int progress, CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    /**
     * The file name of the item's path.
     */
    public String getItemName(String key) {
        return new File(getItemPath(key)).getName();
    }

    /**
     * The folder that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A file in the download folder named from the URL: its hash, so that URLs ending alike
     * differ, then its last path segment.
     */
    public String getPendingPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = Integer.toHexString(url.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }
}
