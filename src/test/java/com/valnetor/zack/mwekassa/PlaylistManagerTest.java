/*
 * Tests PlaylistManager's expand, save, load and cancel commands under Robolectric. Each command
 * is sent as an intent through AppHost. The tests then check three things: the broadcasts host
 * records, the status that getStatus reports, and the static current playlist, which a successful
 * expand or load must share with AudioService.playlist. setUp resets both statics.
 * assertBroadcasts clears the recorded list after checking it, so each call sees only the
 * broadcasts since the previous one.
 */
package com.valnetor.zack.mwekassa;

import static com.valnetor.zack.mwekassa.PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.valnetor.zack.mwekassa.";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Both statics are cleared so that each test starts with no current playlist.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private static Playlist playlist(String id) {
        // A playlist with the given id, the name "name" and no tracks.
        return new Playlist.PlaylistExpander(id, "name").build();
    }

    /** Checks the broadcasts since the last call, and the last one's status extra. */
    private void assertBroadcasts(PlaylistStatus status, String... actions) {
        List<Intent> got = host.broadcasts;
        // The action count must match exactly, and the order too. The status extra is checked only
        // on the last broadcast, and only when a status is given.
        assertEquals(actions.length, got.size());
        for (int n = 0; n < actions.length; n++) {
            assertEquals(actions[n], got.get(n).getAction());
        }
        if (status != null) {
            assertEquals(status.name(), got.get(got.size() - 1).getStringExtra(EXTRA_STATUS));
        }
        got.clear();
    }

    private void load(String filename, String content) throws Exception {
        if (content != null) {
            Files.write(new File(host.app.getFilesDir(), filename).toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
        // Builds the LOAD intent by hand with this action and the filename extra, after writing
        // the file's content into the app's files directory, or writing nothing when content is
        // null.
        host.start(new Intent(PREFIX + "Audioplayer_1611436998_6391f47a6f.PlaylistManager.action.LOAD")
                .setClass(host.app, PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", filename));
    }

    @Test
    public void expandSavesTracksThatLoadBackFresh() {
        Playlist original = playlist("id1");
        original.title = "T";
        setCurrentPlaylist(original);
        // Expands the current playlist from four resource arrays. The test expects two tracks, an
        // EXPANDED broadcast carrying id1 followed by SAVED, status SAVED, and the same object in
        // AudioService.playlist.
        host.start(createExpandIntent(host.app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, "pl.json", true));
        assertEquals("id1", host.broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertBroadcasts(null, PLAYLIST_EXPANDED_BROADCAST, PLAYLIST_SAVED_BROADCAST);
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
        assertEquals(2, getCurrentPlaylist().tracks.size());
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        setCurrentPlaylist(null);
        // Loads pl.json back into an empty current playlist. The result must be FRESH, keep the
        // title T and the two tracks, and be shared with AudioService.
        host.start(createLoadIntent(host.app, "pl.json"));
        assertEquals("id1", host.broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertBroadcasts(null, PLAYLIST_LOADED_BROADCAST);
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
        Playlist loaded = AudioService.playlist;
        assertSame(loaded, getCurrentPlaylist());
        assertEquals("T", loaded.title);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track t = loaded.tracks.get(1);
        // The second track's file, title, description and type, joined by spaces.
        assertEquals("http://127.0.0.1:8000/evening.mp3 Evening The second track audio/mpeg",
                t.file + " " + t.title + " " + t.description + " " + t.type);
    }

    @Test
    public void saveWritesCurrentPlaylistOrReportsError() {
        // With no current playlist, saving fails with ERROR_SAVING on ERROR_BROADCAST; once a
        // playlist is set, the file is written.
        host.start(createSaveIntent(host.app, "s.json"));
        assertBroadcasts(PlaylistStatus.ERROR_SAVING, ERROR_BROADCAST);
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(host.app));

        setCurrentPlaylist(playlist("id2"));
        host.start(createSaveIntent(host.app, "s.json"));
        assertBroadcasts(null, PLAYLIST_SAVED_BROADCAST);
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), "s.json").isFile());
    }

    @Test
    public void loadFailuresReportTheirCause() throws Exception {
        // A file that does not exist gives NOT_FOUND on PLAYLIST_NOT_LOADED rather than an error
        // broadcast.
        host.start(createLoadIntent(host.app, "missing.json"));
        assertBroadcasts(PlaylistStatus.NOT_FOUND, PLAYLIST_NOT_LOADED_BROADCAST);
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(host.app));

        // No max-age extra: the one-day default applies to a playlist saved in 1970.
        load("old.json", "{\"id\":\"old\",\"name\":\"n\",\"timestamp\":1000,\"tracks\":[]}");
        assertBroadcasts(PlaylistStatus.STALE, PLAYLIST_NOT_LOADED_BROADCAST);
        assertEquals(PlaylistStatus.STALE, getStatus(host.app));
        assertNull(AudioService.playlist);

        // A file holding no playlist leaves the status at LOADING.
        load("junk.json", "not a playlist");
        assertBroadcasts(PlaylistStatus.LOADING, PLAYLIST_NOT_LOADED_BROADCAST);
        assertEquals(PlaylistStatus.LOADING, getStatus(host.app));

        // With this empty filename extra the tests expect ERROR_LOADING on ERROR_BROADCAST, not
        // NOT_FOUND.
        host.start(createLoadIntent(host.app, ""));
        assertBroadcasts(PlaylistStatus.ERROR_LOADING, ERROR_BROADCAST);
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(host.app));
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        host.start(createExpandIntent(host.app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, "pl.json", true));
        assertBroadcasts(PlaylistStatus.ERROR_EXPANDING, ERROR_BROADCAST);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(host.app));
        // A failed expand must not write the target file.
        assertFalse(new File(host.app.getFilesDir(), "pl.json").exists());
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        host.start(createCancelIntent(host.app));
        // A current timestamp keeps the file from being rejected as stale, so only the earlier
        // cancel can stop the load. The result must be CANCELLED_LOADING, with no current
        // playlist.
        load("p.json", "{\"id\":\"p\",\"timestamp\":" + System.currentTimeMillis() + "}");
        assertBroadcasts(PlaylistStatus.CANCELLED_LOADING, ERROR_BROADCAST);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(host.app));
        assertNull(getCurrentPlaylist());
    }
}
