package did.chicapps.harrystyles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache, by key (the item's URL), in least recently used order. When it
 * holds more items than its limit, the least recently used item is dropped and its file deleted.
 * An item is cached while it is kept. The service's thread and the saver's worker thread use a
 * map at once, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With a limit of 0, every item put into EMPTY is dropped at once, so it never holds anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int limit;
    /**
     * Access order: every get and put moves the key to the newest end, so iteration runs least
     * recently used first. Reads such as getItem and isCached count as a use too.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after each put that adds a key, and each such put adds one key, so dropping
            // one item here keeps the size at the limit.
            if (size() <= limit) {
                return false;
            }
            final String fileName = eldest.getValue().fileName;
            // An item with no file name has no file to delete.
            if (fileName.length() > 0) {
                final File file = new File(getDirectory(), fileName);
                if (file.exists()) {
                    final boolean success = file.delete();
                    final DeleteListener listener = deleteListener;
                    if (listener != null) {
                        // This runs inside a put, so the map's lock is held while the listener
                        // runs.
                        listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int limit, DeleteListener deleteListener) {
        this.limit = limit;
        this.deleteListener = deleteListener;
    }

    /**
     * A folder under java.io.tmpdir, which Android points at the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file name made from the key alone, so the same key always gets the same file.
     */
    public String createFileName(String key) {
        // A version 3 (MD5 based) UUID: 36 characters with hyphens and no extension.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * containsKey does not count as a use, so the order is left as it is.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Held and kept counts as cached, whatever the status; an item that is not kept counts as not
     * cached.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A key that is not held gets a new empty item, not null, and the map does not add it.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The item's file in the cache directory, or "" when the item has no file name.
     */
    public synchronized String getPath(String key) {
        final String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // Only the change is locked. The listener is called after the lock is released.
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Adds copies of the other map's items whose keys this map does not hold.
     */
    public void merge(AudioCacheMap other) {
        final JSONArray otherItems;
        // The other map is copied under its own lock, and this map's lock is taken only
        // afterwards. The two locks are never held together, so merging two maps into each other
        // at the same time cannot deadlock.
        synchronized (other) {
            otherItems = other.toJson();
        }
        synchronized (this) {
            // false: items this map already holds are kept rather than replaced by the other map's
            // items.
            fromJson(otherItems, false);
        }
    }

    /**
     * Writes the items to the file as a JSON array, least recently used first.
     */
    public void writeTo(File file) throws IOException {
        final byte[] data;
        // Only the JSON building is locked; the file write runs without holding up other threads.
        synchronized (this) {
            data = toJson().toString().getBytes(StandardCharsets.UTF_8);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Reads the items that writeTo wrote; they replace the items of the same keys.
     */
    public void readFrom(File file) throws IOException {
        // The length is read before the file is opened. If the file is shorter when read,
        // readFully throws EOFException.
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            final JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            synchronized (this) {
                // true: items from the file replace those with the same key and become the most
                // recently used, in file order. If the file holds more items than the limit, its
                // earliest items are dropped as they are added.
                fromJson(array, true);
            }
        } catch (JSONException e) {
            // The JSONException is wrapped, so callers handle a malformed file like any other read
            // failure.
            throw new IOException("Not a cache file: " + file, e);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private JSONArray toJson() {
        final JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("keep", item.keep));
            }
        } catch (JSONException e) {
            // These puts use literal names and plain values. A failure is thrown unchecked, so
            // toJson needs no throws clause.
            throw new IllegalStateException(e);
        }
        return array;
    }

    private void fromJson(JSONArray array, boolean replace) {
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.optJSONObject(i);
            final String key = object.optString("key");
            if (!replace && items.containsKey(key)) {
                continue;
            }
            final CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName");
            item.size = object.optInt("size");
            // A missing status reads as READY. A name that is not a Status constant makes valueOf
            // throw IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.READY.name()));
            item.keep = object.optBoolean("keep");
            items.put(key, item);
        }
    }
}
