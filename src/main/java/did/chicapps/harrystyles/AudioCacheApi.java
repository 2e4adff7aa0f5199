package did.chicapps.harrystyles;

/**
 * What a client bound to AudioCacheService uses to manage the cache.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this after releasing its lock, on whichever thread changed the
         * status, so a listener may call back into the map.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Sets the listener that is told of status changes, or clears it with null.
     */
    void setStatusListener(StatusListener listener);

    boolean downloadWithoutOverwrite(String key);

    boolean deleteCacheItem(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemKeep(String key, boolean keep);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
}
