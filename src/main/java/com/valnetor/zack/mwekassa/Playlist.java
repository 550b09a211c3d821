/*
 * Holds a playlist's metadata and tracks and moves it between memory and JSON. PlaylistStore owns
 * the JSON: its constructor builds it from a Playlist, load replaces it with a file's contents,
 * and save writes it with a fresh timestamp. The Playlist(PlaylistStore, Context) constructor then
 * reads the fields back out of store.json. PlaylistExpander fills a private Playlist in place from
 * parallel arrays and returns it from build. Both helpers carry a volatile state that another
 * thread can set to CANCELLED to stop work between steps.
 */
package com.valnetor.zack.mwekassa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is stored in an app file as JSON: id, name, title, author,
 * description, artwork, timestamp (when it was saved, in milliseconds since 1970) and tracks, each
 * with file, title, description and type.
 */
public class Playlist {

    /**
     * Immutable once built; its constructor is package-private, so tracks are made only within
     * this package.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id = "";
    public String name = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String artwork = "";
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander, which fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist the store read.
     */
    public Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.json;
        id = json.optString("id");
        name = json.optString("name");
        title = json.optString("title");
        author = json.optString("author");
        description = json.optString("description");
        artwork = json.optString("artwork");
        // optString gives "" for a missing key, and a missing or non-array tracks value gives null
        // here, so the loop then adds no tracks.
        JSONArray array = json.optJSONArray("tracks");
        for (int n = 0; array != null && n < array.length(); n++) {
            JSONObject o = array.optJSONObject(n);
            tracks.add(new Track(o.optString("file"), o.optString("title"), o.optString("description"), o.optString("type")));
        }
    }

    /**
     * Reads and writes a playlist file.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load between its steps.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        /**
         * Starts as an empty object; load swaps in the parsed file, and save adds timestamp to it
         * in place.
         */
        private JSONObject json = new JSONObject();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // timestamp is not put here; save adds it when writing.
                json.put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("tracks", array);
            } catch (JSONException e) {
                // Wrapped unchecked, so this constructor declares no checked exception.
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the app's file of that name. Throws FileNotFoundException when there is none; the
         * state is FAILED when the file holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A cancel during the read leaves json and timestamp as they were and the state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                // json is already replaced when getLong runs, so a file without a numeric
                // timestamp still changes json while the state becomes FAILED.
                timestamp = json.getLong("timestamp");
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        /**
         * Writes the playlist to the app's file of that name, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken only after the file opened, so a failure to open leaves timestamp
                // unchanged and the state RUNNING.
                timestamp = System.currentTimeMillis();
                // put writes timestamp into json itself, so the store keeps it after saving;
                // toString(2) indents by two spaces.
                out.write(json.put("timestamp", timestamp).toString(2).getBytes(StandardCharsets.UTF_8));
                state = StoreState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with its tracks from string arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String author;
        public String description;
        public String artwork;
        /**
         * Filled in place, so each build call returns this same instance.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // titles, descriptions and trackTypes need at least files.length entries; cancelling
            // between tracks stops the loop and keeps those already added.
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                playlist.tracks.add(new Track(files[n], titles[n], descriptions[n], trackTypes[n]));
            }
            return this;
        }

        /**
         * Returns the playlist, or null once cancelled.
         */
        public Playlist build() {
            // Once cancelled, build returns null even if all tracks were added.
            if (isCancelled()) {
                return null;
            }
            // The metadata is copied only here, so set these fields before build; one never set
            // becomes null, replacing the "" default.
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
