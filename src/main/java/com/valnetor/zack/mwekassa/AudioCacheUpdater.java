package com.valnetor.zack.mwekassa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache that is not the current one. Started as a foreground service with
 * SET_DOWNLOADED: in the cache of AUDIO_CACHE_FILENAME (the registered one, else read from its
 * file) it marks KEY cached and DOWNLOADED at PATH, writes that file, and broadcasts SAVED, or
 * ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_save_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and nothing is broadcast.
        if (!"com.valnetor.zack.mwekassa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.KEY");
        String path = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.PATH");
        String action = "SAVED";
        try {
            // A registered cache is changed in place. A cache read from the file is not
            // registered, so its changes reach only the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file throws FileNotFoundException, which is caught below as an
                // IOException and gives ERROR.
                cache = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize());
            }
            // Only the last path segment of PATH is kept. The item's path is rebuilt from the
            // cache's own folder.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "ERROR";
        }
        Intent i = new Intent("com.valnetor.zack.mwekassa.AudioCacheUpdater.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is echoed, AUDIO_CACHE_FILENAME, KEY and PATH among them.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
