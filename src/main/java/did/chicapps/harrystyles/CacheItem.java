package did.chicapps.harrystyles;

/**
 * What an AudioCacheMap records for a key: the item's file name in the cache directory, its
 * size, its status and whether its file is kept in the cache.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * An empty name means there is no file: AudioCacheMap then returns no path and deletes
     * nothing.
     */
    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    /**
     * Only keep decides isCached; the status plays no part.
     */
    public boolean keep;

    /**
     * An item with no file, as returned for a key that a map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
