package com.solnorel.setan.impor1.id;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader keeps it in a JSON file in the app's
 * private storage, PlaylistExpander builds it from an audio screen's string arrays.
 */
public class Playlist {
    String id;
    String name;
    String description;
    String author;
    String link;
    String imageUrl;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A missing key or JSON null reads back as null, which is how save writes a null field. */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private storage. The file is a
     * JSON object with the time it was saved, the playlist's fields and its tracks.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, READING, PARSING, DONE, FAILED, CANCELLED }

        /** Another thread sets CANCELLED to stop a load. */
        volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Returns early, leaving the state CANCELLED, once it sees a cancel. Throws
         * FileNotFoundException for a missing file and IOException for one that can't be read.
         */
        void load(Context context, String filename) throws IOException {
            if (!enter(LoaderState.READING)) {
                return;
            }
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                if (!enter(LoaderState.PARSING)) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist(string(json, "id"), string(json, "name"));
                read.description = string(json, "description");
                read.author = string(json, "author");
                read.link = string(json, "link");
                read.imageUrl = string(json, "imageUrl");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(string(track, "title"),
                            string(track, "description"), string(track, "path"),
                            string(track, "type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                enter(LoaderState.DONE);
            } catch (JSONException e) {
                enter(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                enter(LoaderState.FAILED);
                throw e;
            }
        }

        /** Moves on to the next state unless a cancel came first; answers whether it did. */
        private boolean enter(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** The playlist that load read, or the one this loader saves. */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("imageUrl", playlist.imageUrl);
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title)
                            .put("description", track.description).put("path", track.path)
                            .put("type", track.type));
                }
                json.put("tracks", tracks);
                try (OutputStream out = new FileOutputStream(
                        new File(context.getFilesDir(), filename))) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isParsing() {
            return state == LoaderState.PARSING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata from the tracks of four parallel
     * arrays. It runs on a worker thread; cancel may come from any thread.
     */
    static class PlaylistExpander {
        private enum State { QUEUED, RUNNING, DONE, CANCELLED }

        private final AtomicReference<State> state = new AtomicReference<>(State.QUEUED);
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private boolean fits = true;
        String description;
        String author;
        String link;
        String imageUrl;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry; arrays of different lengths make build return null. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            state.compareAndSet(State.QUEUED, State.RUNNING);
            fits &= files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length;
            for (int i = 0; fits && i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
            }
            return this;
        }

        /** Returns the new playlist, or null when cancelled or the arrays didn't fit together. */
        Playlist build() {
            boolean finished = state.compareAndSet(State.QUEUED, State.DONE)
                    || state.compareAndSet(State.RUNNING, State.DONE);
            if (!finished || !fits) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            state.set(State.CANCELLED);
        }

        boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        boolean isQueued() {
            return state.get() == State.QUEUED;
        }
    }
}
