/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves a seeded
 * 150000-byte body as audio/mpeg at /song.mp3 and a six-byte HTML page at /page. setUp starts that
 * server, then starts the service once with a START command through AppHost and keeps the returned
 * instance so tests can call it directly. Tests then send further commands as intents through
 * host.start, or call the service, and check three things: the broadcasts that host records, the
 * files in the cache directory, and cache files read back from storage with AudioCacheMap. The
 * received and last helpers turn the recorded broadcasts into short strings or single intents for
 * those checks.
 */
package com.valnetor.zack.mwekassa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name the tests send or look up is built by putting this prefix in
     * front of a short suffix.
     */
    private static final String P = "com.valnetor.zack.mwekassa.";

    /**
     * Filled in setUp and served as the song body; downloaded files are compared byte for byte
     * against it.
     */
    private final byte[] song = new byte[150000];
    private HttpServer server;
    private String songUrl;
    private String pageUrl;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A fixed seed makes every run serve the same bytes.
        new Random(1).nextBytes(song);
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default, so
        // tests never depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A positive length sends the body with a fixed Content-Length of 150000 rather than
            // chunked.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length 6 matches the six bytes of "<html>"; the text/html type is what
            // anHtmlAnswerIsRefused expects the service to reject.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.start();
        // getPort returns the port the OS assigned, so both URLs point at this test's own server.
        songUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        pageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        host = new AppHost();
        // The START intent both brings the service up and yields the instance that tests call
        // directly.
        service = host.start(command("START"));
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges, so each test gets a
        // fresh server on a new port.
        server.stop(0);
    }

    private Intent command(String action) {
        // The action has the form P + "AudioCache.action." + name, for example the prefix followed
        // by AudioCache.action.DOWNLOAD. setClass makes the intent explicit, so it goes to
        // AudioCacheService.
        return new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return command("DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Turns each broadcast into its action's last dotted segment plus the STATUS extra, if any. A
     * STATUS_CHANGE broadcast with status QUEUED becomes "STATUS_CHANGE QUEUED", and a DOWNLOADED
     * broadcast with no status stays "DOWNLOADED".
     */
    private List<String> received() {
        List<String> actions = new ArrayList<>();
        for (Intent i : host.broadcasts) {
            String status = i.getStringExtra(P + "extra.STATUS");
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return actions;
    }

    /**
     * The loop does not break, so the latest matching broadcast wins; the result is null when none
     * matched, which tests use to assert absence.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : host.broadcasts) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // Sends a fake FileDownloader progress broadcast reporting 50 of 100 bytes. The test
        // expects the notification text to be the last segment of TO_PATH and the progress to be
        // 50, which shows that START registered a receiver for it.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", songUrl)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "")
                .putExtra(P + "extra.TO_PATH", "/data/cache/song.mp3")
                .putExtra(P + "extra.PROGRESS_BYTES", 50L)
                .putExtra(P + "extra.TOTAL_BYTES", 100L));
        // Draining lets the receiver run before the notification is read.
        host.drain();
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(50, notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void downloadFetchesTheFileAutoplaysAndSavesTheCache() throws Exception {
        // Makes download.cache the current cache file, so the SAVED broadcast at the end can name
        // it.
        service.selectCache("download.cache", false);
        // The autoplay PendingIntent fires an ordinary broadcast. It is checked through the
        // application shadow's sent broadcasts, not through host.broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(songUrl).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        List<String> actions = received();
        // The three status changes must come in the order QUEUED, DOWNLOADING, DOWNLOADED; the
        // whole list is the failure message.
        assertTrue(actions.toString(), actions.indexOf("STATUS_CHANGE QUEUED") < actions.indexOf("STATUS_CHANGE DOWNLOADING"));
        assertTrue(actions.indexOf("STATUS_CHANGE DOWNLOADING") < actions.indexOf("STATUS_CHANGE DOWNLOADED"));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(songUrl, downloaded.getStringExtra(P + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // The file is named after the URL's last path segment and placed inside the cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(songUrl));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("download.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Reads download.cache from storage with size 10 to show that the saved file, not only the
        // in-memory map, records the URL.
        assertTrue(AudioCacheMap.read(host.app, "download.cache", 10).isCached(songUrl));
    }

    @Test
    public void aCachedOrPendingUrlIsNotFetchedAgain() {
        host.start(download(songUrl));
        host.broadcasts.clear();
        // The first download has already finished inside host.start, so the repeat is answered
        // with ALREADY_IN_CACHE and the service leaves the foreground.
        host.start(download(songUrl));
        assertEquals(songUrl, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Both calls for the page report success, but only one FileDownloader start is queued: the
        // second call finds the URL already pending.
        assertTrue(service.download(pageUrl));
        assertTrue(service.download(pageUrl));
        assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void withoutAConnectionNothingIsFetchedOrDeleted() {
        host.start(download(songUrl));
        // A null active network stands for no connection; download and deleteAudio must then
        // return false and start nothing.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(pageUrl));
        assertFalse(service.deleteAudio(songUrl));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // The page answers with text/html, so the download must end in an ERROR status, name that
        // type in its message and leave no "page" file or cached entry.
        host.start(download(pageUrl));
        assertTrue(received().contains("STATUS_CHANGE ERROR"));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isCached(pageUrl));
        assertFalse(new File(service.getCacheDirectory(), "page").exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        host.start(download(songUrl));
        // The path is read before the delete, while the URL still maps to its file.
        String path = service.getFilePath(songUrl);
        host.start(command("DELETE").putExtra(P + "extra.FROM_URI", songUrl));
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(songUrl));
        // After deletion the URL stays tracked, with status READY, although it is no longer
        // cached.
        assertEquals(CacheItem.Status.READY, service.getItem(songUrl).status);
    }

    @Test
    public void aFailedDeleteIsReported() throws Exception {
        host.start(download(songUrl));
        File file = new File(service.getFilePath(songUrl));
        // Replaces the file with a non-empty directory, on which File.delete returns false, so the
        // DELETE command must fail. The failure is reported with the unable_to_delete_file text
        // and the entry is kept.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        host.start(command("DELETE").putExtra(P + "extra.FROM_URI", songUrl));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(songUrl));
    }

    @Test
    public void aSavedCacheLoadsBack() {
        // Gives the cache a non-empty state to save, so that position 42 can be checked after
        // reloading.
        service.setItemPositionAndStatus(songUrl, 42, CacheItem.Status.READY);
        host.start(command("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.cache"));
        assertEquals("saved.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Puts null under saved.cache in the service's static registry, then loads the name in a
        // service of a second AppHost. The restored position shows that the file written above was
        // read back.
        AudioCacheService.putCache("saved.cache", null);
        AppHost other = new AppHost();
        AudioCacheService loading = other.start(command("START"));
        loading.selectCache("saved.cache", false);
        // The LOADED broadcast is checked only after other has drained, and it must be the first
        // one other recorded.
        other.drain();
        assertEquals("saved.cache", other.broadcasts.get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(P + "AudioCache.broadcast.LOADED", other.broadcasts.get(0).getAction());
        assertEquals(42, loading.getItem(songUrl).position);
    }

    @Test
    public void savingOnlyIfChangedWaitsForAChange() {
        Intent save = command("SAVE_CACHE").putExtra(P + "extra.FILENAME", "changes.cache")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED and no change since start, the save is skipped: no SAVED broadcast
        // and no file. Once setItemStatus changes an item, the same intent saves.
        host.start(save);
        assertNull(last("SAVED"));
        assertFalse(host.app.getFileStreamPath("changes.cache").exists());
        service.setItemStatus(songUrl, CacheItem.Status.READY);
        host.start(save);
        assertNotNull(last("SAVED"));
    }

    @Test
    public void aMissingCacheFileIsAnError() {
        // No missing.cache file exists, so the only broadcast must be a single ERROR without a
        // status.
        service.selectCache("missing.cache", false);
        host.drain();
        assertEquals("[ERROR]", received().toString());
    }

    @Test
    public void anotherCacheFileIsMergedOnceAndDeleted() throws Exception {
        service.selectCache("current.cache", false);
        service.setItemStatus(songUrl, CacheItem.Status.READY);
        // Size 10 with a null listener; this map exists only to write other.cache holding the page
        // URL.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached(pageUrl, true);
        other.write(host.app, "other.cache");
        // This intent goes to AudioCacheLoader rather than the service and asks for the file to be
        // merged into the current cache and then deleted.
        Intent merge = new Intent(host.app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "other.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        host.start(merge);
        assertEquals("other.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The page from the file is added while the song set earlier stays tracked, which shows a
        // merge rather than a replacement.
        assertTrue(service.isCached(pageUrl) && service.isTracked(songUrl));
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        // The preference file AudioCacheService gets notfound_other.cache set to true once the
        // merged file is gone.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));

        host.broadcasts.clear();
        // other.cache is written again with a new URL, but after the flag above the test expects
        // no LOADED broadcast and no new entry.
        other.setCached("http://127.0.0.1/again.mp3", true);
        other.write(host.app, "other.cache");
        host.start(merge);
        assertNull(last("LOADED"));
        assertFalse(service.isTracked("http://127.0.0.1/again.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        service.selectCache("first.cache", false);
        service.download(songUrl);
        // The download was started under first.cache, and the switch to second.cache comes before
        // draining. The completed download must therefore be recorded in first.cache on storage,
        // with status DOWNLOADED and file name song.mp3, and not in the now-current map.
        service.selectCache("second.cache", false);
        host.drain();
        assertEquals(songUrl, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.isTracked(songUrl));
        AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache", 10);
        assertTrue(first.isCached(songUrl));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(songUrl).status);
        assertEquals("song.mp3", first.getFileName(songUrl));
    }

    @Test
    public void boundCallsReachTheCache() {
        // onBind gives a generic ServiceBinder, so the cast to AudioCacheApi is unchecked.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(command("START"))).getService();
        api.setItemPosition(songUrl, 7);
        api.setItemKeep(songUrl, true);
        // Setting CANCELLED on the untracked page yields exactly one STATUS_CHANGE CANCELLED and
        // makes the page tracked but not cached.
        api.setItemStatus(pageUrl, CacheItem.Status.CANCELLED);
        host.drain();
        assertEquals("[STATUS_CHANGE CANCELLED]", received().toString());
        assertEquals(7, api.getItem(songUrl).position);
        assertTrue(api.isCached(songUrl) && api.isTracked(pageUrl) && !api.isCached(pageUrl));
        // The song is cached through setItemKeep but has no file name, and the test expects an
        // empty path for it.
        assertEquals("", api.getFilePath(songUrl));
        assertTrue(new File(api.getCacheDirectory()).isAbsolute());
        assertTrue(api.getCacheDirectory().startsWith(host.app.getFilesDir().getPath()));
    }

    @Test
    public void setItemSetsWhatTheIntentCarries() {
        // With only POSITION the position changes and nothing is broadcast. With only STATUS,
        // given as the enum name, one status change is broadcast and the position 12 is kept. With
        // both extras, both are applied.
        host.start(command("SET_ITEM").putExtra(P + "extra.FROM_URI", songUrl).putExtra(P + "extra.POSITION", 12));
        assertEquals(12, service.getItem(songUrl).position);
        assertTrue(host.broadcasts.isEmpty());
        host.start(command("SET_ITEM").putExtra(P + "extra.FROM_URI", songUrl).putExtra(P + "extra.STATUS", "QUEUED"));
        assertEquals("[STATUS_CHANGE QUEUED]", received().toString());
        assertEquals(12, service.getItem(songUrl).position);
        host.start(command("SET_ITEM").putExtra(P + "extra.FROM_URI", songUrl).putExtra(P + "extra.STATUS", "READY")
                .putExtra(P + "extra.POSITION", 3));
        assertEquals(3, service.getItem(songUrl).position);
        assertEquals(CacheItem.Status.READY, service.getItem(songUrl).status);
    }

    @Test
    public void pastItsSizeTheCacheDropsTheOldestItemAndItsFile() throws Exception {
        // A capacity-1 map reuses the old map's deleteListener, so evictions still reach the
        // service.
        service.cache = new AudioCacheMap(1, service.cache.deleteListener);
        service.cache.setFileName(songUrl, "kept.mp3");
        File dir = new File(service.getCacheDirectory(), "kept.mp3");
        // kept.mp3 is made a non-empty directory so that deleting it fails.
        assertTrue(dir.mkdirs() && new File(dir, "inside").createNewFile());
        // Adding a second URL evicts the song. Deleting its non-empty directory fails, which the
        // drain below shows as a single ERROR.
        service.cache.setFileName(pageUrl, "dropped.mp3");
        File file = new File(service.getFilePath(pageUrl));
        assertTrue(file.createNewFile());
        assertEquals("[ERROR]", drainReceived());
        // A third URL evicts the page. Its file, dropped.mp3, is an ordinary empty file, so it is
        // deleted and a DELETED broadcast names the page.
        service.cache.setFileName("http://127.0.0.1/third.mp3", "third.mp3");
        assertEquals("[DELETED]", drainReceived());
        assertEquals(pageUrl, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isTracked(pageUrl));
    }

    /**
     * Clearing before draining limits the result to broadcasts produced by the drained work.
     */
    private String drainReceived() {
        host.broadcasts.clear();
        host.drain();
        return received().toString();
    }
}
