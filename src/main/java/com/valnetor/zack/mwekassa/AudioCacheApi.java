/*
 * Declares URL-keyed operations on an audio cache: starting a download, optionally overwriting and
 * autoplaying through a PendingIntent; deleting; asking whether a URL is tracked or cached and
 * where its file lies; and setting an item's keep flag, position and status.
 */
package com.valnetor.zack.mwekassa;

import android.app.PendingIntent;

/**
 * The calls AudioCacheService offers a bound caller.
 */
public interface AudioCacheApi {

    boolean download(String fromUrl);

    boolean downloadAudio(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteAudio(String fromUrl);

    String getCacheDirectory();

    CacheItem getItem(String fromUrl);

    boolean isTracked(String fromUrl);

    boolean isCached(String fromUrl);

    String getFilePath(String fromUrl);

    String getFileName(String fromUrl);

    void setItemKeep(String fromUrl, boolean keep);

    void setItemPosition(String fromUri, int position);

    void setItemPositionAndStatus(String fromUri, int position, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status downloadStatus);
}
