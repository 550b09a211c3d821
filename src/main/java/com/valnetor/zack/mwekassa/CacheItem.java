package com.valnetor.zack.mwekassa;

/**
 * One URL in the audio cache: the file it is stored in, the playing position and its download
 * status. Cached means the file is kept.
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
     * The defaults are non-null, so AudioCacheMap calls length and equals on them without checks.
     */
    public String url = "";
    public String fileName = "";
    public int position;
    public Status status = Status.READY;
    public boolean cached;

    /**
     * The item of a URL that the cache does not track.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so changes to it reach no cache.
        return new CacheItem();
    }
}
