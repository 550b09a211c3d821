package com.valnetor.zack.mwekassa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME and registers it with AudioCacheService.putCache. It
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and the MERGE_AND_DELETE flag
 * it was started with.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread by onDestroy and read on the worker thread. A read that ends after it
     * is set is reported CANCELLED, and its cache is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Only sets the flag. The read already running is not interrupted, and the flag is checked
        // once it returns.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.valnetor.zack.mwekassa.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // A file already merged and deleted is marked not found, so it is not merged again.
            if (merge && getSharedPreferences("AudioCacheService", MODE_PRIVATE)
                    .getBoolean("notfound_" + filename, false)) {
                throw new FileNotFoundException(filename);
            }
            // The size comes from the service default, not from the file. Items past it are
            // dropped while reading, least recently used first.
            AudioCacheMap cache = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize());
            if (cancelled) {
                action = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
                action = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file and a file already marked not found both end here, and no cache is
            // registered.
            action = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "ERROR";
        }
        Intent i = new Intent("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILENAME", filename);
        i.putExtra("com.valnetor.zack.mwekassa.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
