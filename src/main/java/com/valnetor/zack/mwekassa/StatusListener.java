package com.valnetor.zack.mwekassa;

/**
 * Told of each status change of an item in an AudioCacheMap.
 */
public interface StatusListener {

    /**
     * Called with the item's URI and the status it has just taken.
     */
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
