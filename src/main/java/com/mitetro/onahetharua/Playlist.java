/*
 * Holds a playlist's metadata and tracks, and two helpers that build one. PlaylistFile stores a
 * playlist in a private file as one JSON object. open parses the file and takes its timestamp,
 * read then turns that parsed JSON into a Playlist, and write serialises the playlist given to its
 * constructor. PlaylistExpander builds a Playlist from four parallel arrays passed to setTracks.
 * Both helpers keep volatile state, so another thread can watch their progress and cancel them.
 */
package com.mitetro.onahetharua;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String author;
    public String description;
    public String category;
    public String coverImage;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist file in the app's files dir, stored as JSON with the time it was written. Its state
     * may be set to CANCELLED from another thread while it reads or writes.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a cancel is a write of CANCELLED from another thread; open's read loop
         * checks it between chunks.
         */
        public volatile FileState state = FileState.IDLE;
        public long timestamp;
        private Playlist playlist;
        /**
         * Parsed content of the last successful open; read depends on it, so open must succeed
         * first.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; a missing file is a FileNotFoundException, an unreadable one an
         * IOException.
         */
        public void open(final Context context, final String name) throws IOException {
            // This overwrites any earlier state, so a cancel only counts once reading has begun.
            state = FileState.READING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream in = context.openFileInput(name)) {
                final byte[] buffer = new byte[8192];
                int count;

                // A cancel between chunks stops the loop, and the bytes read so far are never
                // parsed.
                while ((count = in.read(buffer)) > 0 && state != FileState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }

                // After a cancel, open returns normally with json and timestamp untouched and the
                // state left as CANCELLED.
                if (state != FileState.CANCELLED) {
                    // Decoding the whole buffer at once keeps intact a UTF-8 character split
                    // across two 8192-byte chunks.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // getLong throws JSONException when the key is missing, so such a file fails
                    // the same way as malformed JSON.
                    timestamp = json.getLong("timestamp");
                    state = FileState.DONE;
                }
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                // Covers a missing file (FileNotFoundException is an IOException), read errors and
                // errors on closing; the state becomes FAILED and the exception goes on unchanged.
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that open read.
         */
        public Playlist read(final Context context) throws IOException {
            try {
                // A missing id, title or tracks makes getString or getJSONArray throw, which
                // surfaces as an IOException; read never changes state.
                final Playlist read = new Playlist(json.getString("id"), json.getString("title"));
                final JSONArray tracks = json.getJSONArray("tracks");

                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.category = json.optString("category", null);
                read.coverImage = json.optString("coverImage", null);

                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);

                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("type", null)));
                }

                return read;
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the named file with the current time.
         */
        public void write(final Context context, final String name) throws IOException {
            // Needs the constructor that takes a playlist, since the no-argument one leaves
            // playlist null.
            state = FileState.WRITING;

            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();

                for (final AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("path", item.path)
                            .put("description", item.description)
                            .put("type", item.type));
                }

                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value leaves the key out, so a playlist with no
                // author is written without an author key, and read's null fallback gives null
                // back.
                out.write(new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("coverImage", playlist.coverImage)
                        .put("tracks", tracks)
                        .toString().getBytes("UTF-8"));
                state = FileState.DONE;
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from arrays of track fields.
     */
    public static class PlaylistExpander {
        public String author;
        public String coverImage;
        public String description;
        public String category;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Marks the expander started; build must come after this, or its arrays are null.
         */
        public PlaylistExpander setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            started = true;
            return this;
        }

        /**
         * Null when the four arrays differ in length or the build is cancelled.
         */
        public Playlist build() {
            running = true;

            try {
                // The arrays are parallel by index: with three files and two titles the lengths
                // differ, and build returns null before creating a playlist.
                if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
                    return null;
                }

                final Playlist playlist = new Playlist(id, title);

                playlist.author = author;
                playlist.coverImage = coverImage;
                playlist.description = description;
                playlist.category = category;

                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel after the last track still returns
                    // the whole playlist. cancelled is never cleared, so every later build on this
                    // expander that has at least one track returns null.
                    if (cancelled) {
                        return null;
                    }

                    // Track i takes titles[i] as its title and files[i] as its path, the same
                    // argument order PlaylistFile.read uses.
                    playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                }

                return playlist;
            }
            finally {
                // Runs on every exit, null results included, so isStarted and isRunning are both
                // false once build returns.
                running = false;
                started = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
