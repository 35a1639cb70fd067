/*
 * Holds a playlist's metadata and ordered tracks, together with two helpers that produce one on a
 * worker thread. PlaylistStore reads or writes the playlist as a UTF-8 JSON file in app-private
 * storage. PlaylistExpander builds one from parallel resource arrays. Both move from PENDING to
 * RUNNING and then to DONE, FAILED or CANCELLED, and check for CANCELLED between steps. A cancel
 * from another thread can therefore end the work before a result is published.
 */
package com.alderix.mus2b.devapp;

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
 * A playlist: what it is, who made it, and its tracks in playing order.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    /**
     * The list reference is final but its contents are not; loaders fill it with add.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Only id and title are set here; the other metadata starts null.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private storage, as JSON with
     * the time it was saved.
     */
    static class PlaylistStore {

        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        //  Written by PlaylistManager on the main thread to cancel a load on the worker thread
        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch when the playlist was saved; load reads it back from the
         * file.
         */
        long updateTimeMillis;
        /**
         * Set by the second constructor, or by a load that reaches DONE; null before either.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return this.state == LoadState.PENDING;
        }

        boolean isRunning() {
            return this.state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return this.state == LoadState.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or holds no playlist
         */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts does nothing and leaves the state CANCELLED.
            if (this.state == LoadState.CANCELLED) {
                return;
            }
            this.state = LoadState.RUNNING;
            try {
                final String text;
                try (InputStream in = context.openFileInput(filename)) {
                    // The whole file is read at once and decoded as UTF-8, the same charset save
                    // writes.
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Cancellation is checked only here and at entry; from here on the load runs to
                // DONE or FAILED.
                if (this.state == LoadState.CANCELLED) {
                    return;
                }
                final JSONObject json = new JSONObject(text);
                final Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
                playlist.description = string(json, "description");
                playlist.link = string(json, "link");
                playlist.author = string(json, "author");
                playlist.imageUrl = string(json, "imageUrl");
                // getJSONArray and getLong throw when "tracks" or "updateTimeMillis" is missing,
                // which fails the load; the string fields may be absent.
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(string(track, "title"), string(track, "path"),
                            string(track, "description"), string(track, "type")));
                }
                // updateTimeMillis and playlist change only after every track has parsed, so a
                // failed load keeps the previous values.
                this.updateTimeMillis = json.getLong("updateTimeMillis");
                this.playlist = playlist;
                this.state = LoadState.DONE;
            } catch (IOException e) {
                this.state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                this.state = LoadState.FAILED;
                // JSON errors are wrapped, with the cause kept, so callers handle only
                // IOException.
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        void save(Context context, String filename) throws IOException {
            // save never checks for a cancel; it goes from RUNNING straight to DONE or FAILED.
            this.state = LoadState.RUNNING;
            try {
                final JSONArray tracks = new JSONArray();
                // This needs a playlist: the no-argument constructor leaves it null until a load
                // succeeds.
                for (AudioItem item : this.playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("path", item.path)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // The field keeps this time even if the write below then fails.
                this.updateTimeMillis = System.currentTimeMillis();
                final JSONObject json = new JSONObject()
                        .put("updateTimeMillis", this.updateTimeMillis)
                        .put("id", this.playlist.id)
                        .put("title", this.playlist.title)
                        .put("description", this.playlist.description)
                        .put("link", this.playlist.link)
                        .put("author", this.playlist.author)
                        .put("imageUrl", this.playlist.imageUrl)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                this.state = LoadState.DONE;
            } catch (IOException e) {
                this.state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                this.state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + this.playlist.id, e);
            }
        }

        /**
         * Returns the held playlist, or null when neither a constructor nor a finished load has
         * set one.
         */
        Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        //  put(name, null) leaves the key out, so a missing key reads back as null
        private static String string(JSONObject json, String name) throws JSONException {
            // isNull is true both for a missing key and for a JSON null, so both read back as Java
            // null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist with one track for each entry of the resource arrays.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String description;
        String link;
        String author;
        String imageUrl;
        /**
         * These are the tracks gathered by expand; build copies them into each new Playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        //  cancel() comes from the main thread while expand runs on the worker thread
        private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return this.state == PlaylistStore.LoadState.PENDING;
        }

        boolean isRunning() {
            return this.state == PlaylistStore.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return this.state == PlaylistStore.LoadState.CANCELLED;
        }

        void cancel() {
            this.state = PlaylistStore.LoadState.CANCELLED;
        }

        /**
         * The arrays are parallel, with entry i of each making track i, so titles, descriptions
         * and trackTypes must be at least as long as files or indexing throws.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // If the expander was cancelled before it started, nothing is added.
            if (this.state == PlaylistStore.LoadState.CANCELLED) {
                return this;
            }
            this.state = PlaylistStore.LoadState.RUNNING;
            // The cancel flag is checked before each track; a cancel midway keeps the tracks added
            // so far, and the state stays CANCELLED.
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                this.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!this.isCancelled()) {
                this.state = PlaylistStore.LoadState.DONE;
            }
            // Returns itself so the caller can chain build.
            return this;
        }

        /**
         * Each call returns a new Playlist whatever the state, holding the same AudioItem objects
         * gathered so far.
         */
        Playlist build() {
            final Playlist playlist = new Playlist(this.id, this.title);
            playlist.description = this.description;
            playlist.link = this.link;
            playlist.author = this.author;
            playlist.imageUrl = this.imageUrl;
            playlist.tracks.addAll(this.tracks);
            return playlist;
        }
    }
}
