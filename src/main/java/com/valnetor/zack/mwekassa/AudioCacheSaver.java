package com.valnetor.zack.mwekassa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's file of that name. Started as a
 * foreground service; it broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's "audio_cache" channel.
     */
    static Notification createNotification(Context context) {
        // Has only an icon and a category. AudioCacheUpdater shows the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before super queues the intent, so the service is in the
        // foreground before its work runs. AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_save_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
        // If no cache is registered under the name, the result is ERROR and nothing is written.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "ERROR";
        if (cache != null) {
            try {
                // write holds the cache's lock, so changes made in the meantime wait until the
                // file is written.
                cache.write(this, filename);
                action = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.valnetor.zack.mwekassa.AudioCacheSaver.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
