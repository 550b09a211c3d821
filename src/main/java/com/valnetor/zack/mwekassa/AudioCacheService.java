/*
 * Tracks downloaded audio files in an AudioCacheMap keyed by source URL, starts FileDownloader
 * services to fetch them, and starts AudioCacheSaver and AudioCacheLoader services to write and
 * read cache files by name. Four inner receivers, registered in onCreate, turn those services'
 * local broadcasts into cache updates and this service's own AudioCache broadcasts. The static
 * caches map passes cache objects between this service and the saver and loader by filename.
 * savingFilename and loadingFilename drop repeated save or load requests. pendingDownloads and
 * activeDownloads keep the foreground notification up until the last download ends, which then
 * triggers a save if anything changed.
 */
package com.valnetor.zack.mwekassa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates a local copy of audio file.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by every instance and keyed by cache filename. It stays null until the first putCache
     * call, so getCache returns null for every name until then. A save publishes the cache here
     * before the saver starts, and a LOADED result is looked up here by the same name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and is unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped by cacheStatusListener and after each handled load. Together with lastSaveTime it
     * decides whether the cache has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, to the time that save started.
     */
    private long lastSaveTime;
    /**
     * Start time of the save that is running, copied into lastSaveTime if that save succeeds.
     */
    private long savingStartTime;
    /**
     * Name of the cache file being saved. A result from the saver counts only when its filename
     * matches this field, and each such result clears it to "".
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded. loadCache ignores a repeat request for this name until
     * a loader result clears it.
     */
    private String loadingFilename;
    /**
     * Name of a load to run once the current save ends. The saver receiver starts it and then
     * empties this field.
     */
    private String queuedLoadFilename = "";
    /**
     * Name of the cache file that the current cache belongs to. It is sent with each download so
     * that results can be matched back to this cache.
     */
    String currentFilename = "";
    /**
     * When non-null, this listener receives every status change after it has been stamped and
     * broadcast.
     */
    private StatusListener statusListener;
    /**
     * Set in onCreate. Every broadcast and receiver registration goes through it, so none of the
     * broadcast methods can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so progress updates rewrite the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs handed to the downloader or reported as downloading. The set is null while empty and is
     * set back to null when its last URL is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground-notification starts not yet matched by an ending download. After each
     * decrement it is clamped at zero, and reaching zero stops the foreground state.
     */
    private int activeDownloads;

    /**
     * Attached to every AudioCacheMap this service creates or adopts. It reports a successful
     * delete as a DELETED broadcast, and a failed one as an error broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(String fromPath, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromPath, toPath);
            }
            else {
                // The error is keyed by the source path, while the message names the target file
                // that could not be removed.
                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
            }
        }

    };

    /**
     * This field-time cache has no status listener. onCreate attaches one, or replaces the map if
     * it is the EMPTY placeholder.
     */
    AudioCacheMap cache = new AudioCacheMap(
            getDefaultCacheSize(),
            deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then sends
     * a STATUS_CHANGE broadcast and forwards the change to statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }

    };

    /**
     * The size passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call increments activeDownloads, so every call must be matched by exactly one decrement
     * in a receiver. startForeground with the same id replaces the notification rather than adding
     * a second one.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry for that name. The map is
     * created on the first call.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. apply() writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Publishes the cache under the filename, records the save name and start time, and starts
     * AudioCacheSaver as a foreground service, passing only the filename. It returns without doing
     * anything for an empty name, a null cache, or a name that is already being saved.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cache == null)
            return;
        // A second request for the name already being saved is dropped, not queued. A different
        // name replaces savingFilename, so the earlier save's result no longer matches and the
        // saver receiver ignores it.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // Put the entire cache in the in-memory map.
        putCache(filename, cache);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time is taken before the saver runs. For example, a save starts at 1000, a
        // status changes at 1500, and the save succeeds: lastSaveTime becomes 1000, which is less
        // than 1500, so the cache still counts as changed.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Returns null for a null or empty name, before any cache has been put, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        return caches != null ? caches.get(filename) : null;
    }

    /**
     * Saves the current cache under the given name whether or not it has changed.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Saves only under currentFilename. If that is still empty, startSaving returns without
     * starting a save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Sent when a requested URL already has its file on disk, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FROM_URI", fromUrl);
        i.putExtra("com.valnetor.zack.mwekassa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Both times start at 0, so this is false until the first status change or handled load.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The item setters do nothing while cache is null, which is the case after onDestroy.
     */
    public final void setItemPosition(String fromUri, int position) {
        if (cache != null) {
            cache.setPosition(fromUri, position);
        }
    }

    public final void setItemPositionAndStatus(String fromUri, int position, CacheItem.Status status) {
        if (cache != null) {
            cache.setPositionAndStatus(fromUri, position, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status downloadStatus) {
        if (cache != null) {
            cache.setStatus(fromUri, downloadStatus);
        }
    }

    /**
     * The broadcasts carry CATEGORY_DEFAULT and the FROM_URI/TO_PATH or FILENAME extras that
     * listeners read back.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FROM_URI", fromUrl);
        i.putExtra("com.valnetor.zack.mwekassa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(String fromUrl, String toPath) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FROM_URI", fromUrl);
        i.putExtra("com.valnetor.zack.mwekassa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FROM_URI", fromUrl);
        i.putExtra("com.valnetor.zack.mwekassa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A generic error that carries an empty FILE extra and no message extra.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The error is keyed by the file or URL through the FILE extra, with the text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileOrUrl, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILE", fileOrUrl);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status is sent as its enum name, so status must not be null, and a receiver can turn it
     * back with Status.valueOf.
     */
    void broadcastStatus(String fromUrl, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valnetor.zack.mwekassa.extra.STATUS", status.name());
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Built lazily on the "audio_cache" channel, which onCreate creates on Android 8.0 and later.
     * Ongoing and setOnlyAlertOnce keep repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily. A URL that is already present stays in it once.
     */
    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * False while the set is null, which is the case when no download is outstanding.
     */
    final boolean isPending(String fromUrl) {
        return pendingDownloads != null
                && fromUrl != null
                && pendingDownloads.contains(fromUrl);
    }

    /**
     * If no cache is stored under the name, it makes a fresh empty cache, stores it, and starts a
     * load. When the loader later reports LOADED for the current name, this method runs again and
     * adopts whatever map is then stored. If a cache is already stored, it attaches this service's
     * listeners and, when asked, merges the current cache into it before switching. In the
     * empty-cache branch the previous cache is replaced without a merge.
     */
    final void selectCache(String filename, boolean transferPendingDownloads) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.putCache(filename, cache);
            loadCache(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            if (transferPendingDownloads
                    && cache != null
                    && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set in both branches, so later downloads and saves use the new name.
        currentFilename = filename;
    }

    /**
     * Does nothing for an empty name or the name already loading. It starts AudioCacheLoader as a
     * plain service, and a queued load for the same name is treated as done.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.valnetor.zack.mwekassa.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(i);
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or
     * handed to the downloader. Returns false when there is no cache, the URL is null or empty, or
     * there is no connection. The foreground notification is started only for a URL handed to the
     * downloader.
     */
    public final boolean downloadAudio(String fromUrl,
                          boolean overwrite,
                          boolean autoplay,
                          PendingIntent autoplayIntent) {
        // Checked first, so a repeated request for a URL in flight returns true without starting a
        // second notification or download.
        if (isPending(fromUrl)) {
            return true;
        }
        if (cache != null
                && fromUrl != null
                && fromUrl.length() > 0) {
            // When overwrite is set, this shortcut is skipped and the file is fetched again. When
            // the item is cached but its file is gone, the code falls through to a new download.
            if (!overwrite) {
                if (cache.isCached(fromUrl)) {
                    String filePath = cache.getFilePath(fromUrl);
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Setting READY fires the status listener, which counts as a change for
                        // the next save.
                        cache.setStatus(fromUrl, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUrl, filePath);
                        return true;
                    }
                }
            }
            // Without a connection the method returns false and leaves the item's status
            // unchanged.
            if (ConnectivityChecker.isConnected()) {
                // Started before the download is handed off, which increments activeDownloads once
                // for this URL.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                String fileName;
                // The result of mkdirs is not checked. The directory only has to exist before the
                // downloader writes into it.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // The file name is recorded before TO_PATH is read, so getFilePath returns the new
                // path.
                fileName = cache.createFileName(fromUrl);
                cache.setFileName(fromUrl, fileName);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.valnetor.zack.mwekassa.extra.FROM_URI", fromUrl);
                i.putExtra("com.valnetor.zack.mwekassa.extra.TO_PATH", cache.getFilePath(fromUrl));
                i.putExtra("com.valnetor.zack.mwekassa.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.valnetor.zack.mwekassa.extra.AUTOPLAY", autoplay);
                // The downloader echoes this value back. FileDownloaderReceiver compares it with
                // currentFilename to decide whether the result belongs to the cache now in use.
                i.putExtra("com.valnetor.zack.mwekassa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.valnetor.zack.mwekassa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.valnetor.zack.mwekassa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader receives OVERWRITE false in every case. The overwrite argument
                // only decides whether the cached-file shortcut above is skipped.
                i.putExtra("com.valnetor.zack.mwekassa.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.valnetor.zack.mwekassa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);
                // Added after the service starts. From then on isPending is true for this URL
                // until a receiver removes it.
                addPendingDownload(fromUrl);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Empty string while there is no cache.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Handles the saver's three outcomes only for the filename now being saved. Each outcome
     * clears savingFilename and then starts any queued load, so a queued load waits for the save
     * to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.valnetor.zack.mwekassa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
                // A result for a save that has since been replaced by another name fails this
                // check and is ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is recorded only on success, as the time the save started, so
                    // a change made while it ran, or a cancelled or failed save, leaves the changes
                    // counted as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The load runs only after the save has ended, so it cannot replace the cache
                    // the saver is writing.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
                return;
            }
            if ("com.valnetor.zack.mwekassa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save does not update lastSaveTime, so the same changes will be
                    // saved on the next attempt.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
                return;
            }
            if ("com.valnetor.zack.mwekassa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error carries no filename.
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, another cache file is folded
     * into the current cache and then deleted. Otherwise a LOADED result for the current name
     * becomes the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
                // A LOADED result without a filename is dropped and does not clear
                // loadingFilename.
                if (filename != null && filename.length() > 0) {
                    if (i.getBooleanExtra("com.valnetor.zack.mwekassa.extra.MERGE_AND_DELETE", false)) {
                        boolean handled = false;
                        // A merge-and-delete of the current file itself is skipped. handled then
                        // stays false and nothing is broadcast.
                        if (filename != null
                                && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            // Merge and delete loaded cache file.
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheStatusListener;
                                // The current cache is merged into the loaded map, and the loaded
                                // map then becomes the current cache under currentFilename.
                                if (newCache != cache
                                        && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                AudioCacheService.putCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // result is discarded.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        /**
                                         * Set result of task.
                                         * @param success true if file deleted, false otherwise.
                                         */
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // The result is ignored.
                                        }

                                    });
                                    task.execute(filePath);
                                }
                                // The name is marked as not found even when the file did not exist
                                // to delete.
                                markNotFound(AudioCacheService.this, filename);
                                handled = true;
                                // The entry under the merged file's name is dropped, so the merged
                                // map remains stored only under currentFilename.
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        if (handled) {
                            // Stamped so that the merged content counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                    else {
                        // A load result for a file other than the current one is dropped here; it
                        // only ends that file's load.
                        if (filename.equals(currentFilename)) {
                            // Passing true merges the cache in use during the load, for example
                            // one holding queued downloads, into the loaded map.
                            selectCache(filename, true);
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared after the broadcast, so a new load of this name can start
                            // from then on.
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // A cancel for a name no longer loading is ignored.
            if ("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            // In merge mode the name is only marked as not found, and loadingFilename is left
            // unchanged. Otherwise an error is broadcast if the name is the one loading.
            if ("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
                if (i.getBooleanExtra("com.valnetor.zack.mwekassa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
                // In merge mode a loader error produces no broadcast and changes no state.
                if (i.getBooleanExtra("com.valnetor.zack.mwekassa.extra.MERGE_AND_DELETE", false)) {
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * belonging to a cache file other than the current one. KEY carries the source URL and PATH
     * carries the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetor.zack.mwekassa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.PATH");
                boolean autoplay = intent.getBooleanExtra(
                        "com.valnetor.zack.mwekassa.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired if present. If it has been cancelled, the
                // exception is swallowed and processing continues.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.valnetor.zack.mwekassa.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only a pending URL ends a foreground download. For example, with two downloads
                // active the first result brings the count to 1 and the notification stays; the
                // second brings it to 0, which saves any changes and removes the notification.
                if (isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    // A URL that is not pending is still reported as downloaded, but the count is
                    // not changed.
                    broadcastDownloaded(fromUrl, toPath);
                }
                return;
            }
            if ("com.valnetor.zack.mwekassa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                // A cancel from the updater broadcasts nothing. It only ends a pending download's
                // share of the foreground state.
                if (isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.valnetor.zack.mwekassa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                // An error from the updater broadcasts nothing. It only ends a pending download's
                // share of the foreground state.
                if (isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast. current is true when the echoed cache filename
     * equals currentFilename. Results for any other file are used only if the URL is tracked in
     * the current cache. cache is read directly, which holds while the receiver is registered
     * because onDestroy unregisters it before clearing cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String filename = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.AUDIO_CACHE_FILENAME");
            if (filename != null) {
                current = filename.equals(currentFilename);
            }
            if ("com.valnetor.zack.mwekassa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
                // A URL that is neither from the current file nor tracked is ignored.
                if (fromUrl == null || fromUrl.length() <= 0 || (!current && !cache.isTracked(fromUrl))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.TO_PATH");
                cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                // This marks the URL pending without incrementing activeDownloads. The later
                // decrement is clamped at zero.
                addPendingDownload(fromUrl);
                broadcastDownloading(fromUrl, toPath);
                return;
            }

            if ("com.valnetor.zack.mwekassa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (current || cache.isTracked(fromUrl)) {
                    String toPath = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.TO_PATH");
                    // The item is marked cached before its status becomes DOWNLOADED, so a
                    // listener reacting to that status already sees it as cached.
                    cache.setCached(fromUrl, true);
                    cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                            "com.valnetor.zack.mwekassa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valnetor.zack.mwekassa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URL is removed below, since removal would make isPending
                    // false. A result for the current file counts as pending even if the set does
                    // not hold it.
                    boolean isPending = current || isPending(fromUrl);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    if (isPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // For a file other than the current one, AudioCacheUpdater is also started as a
                // foreground service to record the download in that cache file. This happens even
                // when the tracked item was updated above. All three values must be non-empty.
                if (!current) {
                    String toPath = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.TO_PATH");
                    if (filename != null
                            && !filename.isEmpty()
                            && fromUrl != null
                            && !fromUrl.isEmpty()
                            && toPath != null
                            && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent(
                                "com.valnetor.zack.mwekassa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // The original download extras are copied first, then the cache
                            // filename, KEY and PATH are added under the names the updater reads.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.valnetor.zack.mwekassa.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.valnetor.zack.mwekassa.extra.KEY", fromUrl);
                        updaterIntent.putExtra("com.valnetor.zack.mwekassa.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            if ("com.valnetor.zack.mwekassa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
                // Progress for an untracked URL from another cache file does not touch the
                // notification.
                if (fromUrl == null || fromUrl.length() <= 0 || (!current && !cache.isTracked(fromUrl))) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.valnetor.zack.mwekassa.extra.PROGRESS_BYTES", 0);
                // Both counts are narrowed to int when passed to setProgress.
                long totalBytes = intent.getLongExtra("com.valnetor.zack.mwekassa.extra.TOTAL_BYTES", 0); // NOTE: may be zero
                String toPath = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.TO_PATH");
                String notificationText = "";
                if (toPath != null) {
                    notificationText = toPath;
                    // Keeps only the part after the last '/' or, when there is none, after the
                    // last '\'. For example, "/cache/a/b.mp3" becomes "b.mp3".
                    int index = notificationText.lastIndexOf('/');
                    if (index < 0) {
                        index = notificationText.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        notificationText = notificationText.substring(index + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(notificationText)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.valnetor.zack.mwekassa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || (!current && !cache.isTracked(fromUrl))) {
                    return;
                }
                // The status becomes CANCELLED even when the URL is not pending. Only the pending
                // case reduces the count.
                cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                if (current || isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.valnetor.zack.mwekassa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || (!current && !cache.isTracked(fromUrl))) {
                    return;
                }
                // Setting ERROR fires the status listener before the error broadcast is sent.
                cache.setStatus(fromUrl, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.valnetor.zack.mwekassa.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // With a message, the error broadcast carries ERROR_MESSAGE but no FILE extra.
                    // Without one, the generic error is sent.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.valnetor.zack.mwekassa.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.valnetor.zack.mwekassa.extra.ERROR_MESSAGE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else {
                    broadcastError();
                }
                // Same end-of-download handling as cancel: the URL is removed, the count drops,
                // and the last download saves changes and stops the foreground state.
                if (current || isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder wrapping this service and call its AudioCacheApi
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first, because the receivers below register through it and every broadcast
        // method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the (mandatory) notification channel when running on Android 8.0 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null cache or the EMPTY placeholder is replaced with a fresh map, so the listener
        // below is never attached to the placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // From here on, status changes are stamped and broadcast.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetor.zack.mwekassa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valnetor.zack.mwekassa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valnetor.zack.mwekassa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valnetor.zack.mwekassa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valnetor.zack.mwekassa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetor.zack.mwekassa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valnetor.zack.mwekassa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valnetor.zack.mwekassa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in progress.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valnetor.zack.mwekassa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A new instance starts with no load in progress.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetor.zack.mwekassa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valnetor.zack.mwekassa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valnetor.zack.mwekassa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Destroy receivers.
        if (downloaderReceiver != null) {
            // The receivers are unregistered before cache is cleared, so no broadcast can reach a
            // receiver that dereferences a null cache.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is cleared. startSaving puts the cache into the static map under its
        // name, so the saver can still reach it after the field is set to null.
        saveIfChanged();
        if (cache != null) {
            // The listeners are detached so the saved map, still held in the static map, no longer
            // calls back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // The intent and its action are dereferenced directly, so every start request must carry
        // an action.
        String action = i.getAction();
        if (action.equals("com.valnetor.zack.mwekassa.AudioCache.action.START")) {
            // Do nothing (just create the service)
        }
        else if (action.equals("com.valnetor.zack.mwekassa.AudioCache.action.SAVE_CACHE")) {
            String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSaving
            // returns without saving.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean changesOnly = i.getBooleanExtra(
                    "com.valnetor.zack.mwekassa.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // successful save start.
            if (!changesOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.valnetor.zack.mwekassa.AudioCache.action.LOAD_CACHE")) {
            String filename = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FILENAME");
            // Same fallback to currentFilename. If both are empty, loadCache does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.valnetor.zack.mwekassa.AudioCache.action.SET_ITEM")) {
            // Sets the position and/or the status of the item, each only when the intent carries it.
            String fromUrl = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
            String status = i.getStringExtra("com.valnetor.zack.mwekassa.extra.STATUS");
            // Status.valueOf throws IllegalArgumentException for a name that is not a Status
            // constant. For example, STATUS "READY" with no POSITION extra only sets the status.
            int position = i.getIntExtra("com.valnetor.zack.mwekassa.extra.POSITION", 0);
            if (status == null) {
                if (i.hasExtra("com.valnetor.zack.mwekassa.extra.POSITION")) {
                    setItemPosition(fromUrl, position);
                }
            }
            else if (i.hasExtra("com.valnetor.zack.mwekassa.extra.POSITION")) {
                setItemPositionAndStatus(fromUrl, position, CacheItem.Status.valueOf(status));
            }
            else {
                setItemStatus(fromUrl, CacheItem.Status.valueOf(status));
            }
        }
        else if (action.equals("com.valnetor.zack.mwekassa.AudioCache.action.DOWNLOAD")) {
            String fromUrl = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
            boolean overwrite = i.getBooleanExtra("com.valnetor.zack.mwekassa.extra.OVERWRITE", false);
            boolean autoplay = i.getBooleanExtra("com.valnetor.zack.mwekassa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = i.getParcelableExtra("com.valnetor.zack.mwekassa.extra.AUTOPLAY_INTENT");
            // The boolean result is not reported back to the caller.
            downloadAudio(fromUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.valnetor.zack.mwekassa.AudioCache.action.DELETE")) {
            String fromUrl = i.getStringExtra("com.valnetor.zack.mwekassa.extra.FROM_URI");
            // The result is not reported back. A failure is reported only through the error
            // broadcast from the delete task.
            deleteAudio(fromUrl);
        }

        // If the process is killed, the system does not recreate the service to redeliver this
        // start request.
        return Service.START_NOT_STICKY;
    }

    /**
     * A plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String fromUrl) {
        return downloadAudio(fromUrl, false, false, null);
    }

    /**
     * Returns false without a cache, a URL, or a connection, or when the URL is not cached. It
     * returns true for a cached URL even when its path is empty and nothing changes.
     */
    public final boolean deleteAudio(final String fromUrl) {
        if (cache == null) {
            return false;
        }
        if (fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        if (cache.isCached(fromUrl)) {
            final String filePath = cache.getFilePath(fromUrl);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // The file is deleted in the background. Only a successful delete clears the
                // cached flag, resets the status to READY, and broadcasts DELETED.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {

                                /**
                                 * After the task is done, this event will notify whether or not the file was deleted.
                                 * @param success true if file deleted, false otherwise.
                                 */
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cache.setCached(fromUrl, false);
                                        cache.setStatus(fromUrl, CacheItem.Status.READY);
                                        broadcastDeleted(fromUrl, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }

                            }
                    );
                    task.execute(filePath);
                }
                else {
                    // A file already gone from disk just updates the entry, without sending a
                    // broadcast.
                    cache.setCached(fromUrl, false);
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromUrl) {
        // Falls back to CacheItem.empty() after onDestroy has cleared cache.
        return cache != null ? cache.getItem(fromUrl) : CacheItem.empty();
    }

    public final boolean isTracked(String fromUrl) {
        // False while there is no cache.
        return cache != null ? cache.isTracked(fromUrl) : false;
    }

    public final boolean isCached(String fromUrl) {
        // False while there is no cache.
        return cache != null ? cache.isCached(fromUrl) : false;
    }

    public final String getFilePath(String fromUrl) {
        // Empty string while there is no cache.
        return cache != null ? cache.getFilePath(fromUrl) : "";
    }

    public final String getFileName(String fromUrl) {
        // Empty string while there is no cache.
        return cache != null ? cache.getFileName(fromUrl) : "";
    }

    /**
     * The keep flag is stored as the item's cached flag.
     */
    public final void setItemKeep(String fromUrl, boolean keep) {
        if (cache != null) {
            cache.setCached(fromUrl, keep);
        }
    }

}
