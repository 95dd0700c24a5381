package com.melrolio.DrDavidJeremiahMessages;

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
import java.util.Collections;

/**
 * A list of tracks with a current track, a play mode and a repeat mode. The url names the
 * playlist: two playlists with the same url are the same playlist.
 */
public class Playlist {

    public enum Source { AUTOMATIC }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    // The loader and the expander fill a playlist while holding this lock.
    private static final Object lock = new Object();

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String artwork;
    public String url;
    public String folder;
    public Source sourceType;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClass;
    public long createdAt;
    public ArrayList<AudioItem> items;
    public ArrayList<Integer> shuffled;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    /**
     * Playlists are made by the Builder, the loader or the expander.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // The loader must have finished loading; a failed or cancelled load leaves it no playlist.
        // The item and shuffle lists are shared, not copied.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        subtitle = loaded.subtitle;
        description = loaded.description;
        artwork = loaded.artwork;
        url = loaded.url;
        folder = loaded.folder;
        sourceType = loaded.sourceType;
        playMode = loaded.playMode;
        repeatMode = loaded.repeatMode;
        ownerClass = loaded.ownerClass;
        createdAt = loaded.createdAt;
        items = loaded.items;
        shuffled = loaded.shuffled;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Waits until no loader or expander is filling a playlist.
     */
    static void sync() {
        // An empty block is enough: it returns only after any holder of the lock has released it.
        synchronized (lock) {
            // nothing to do: taking the lock is the wait
        }
    }

    /**
     * True when the playlist is built and stored by the playlist manager.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no current track.
     */
    void setCurrentIndex(int index) {
        // -1 is the only value meaning no current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return (currentIndex != -1) && (index == currentIndex);
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    boolean isSamePlaylist(Playlist other) {
        // Two playlists with null urls count as the same playlist.
        return (other != null) && ObjectUtils.equal(url, other.url);
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the track when it completed,
     * ALL_TRACKS wraps to the first, otherwise the last track stays and false is returned.
     */
    boolean next(AdvanceReason reason) {
        // Example, SEQUENTIAL with 3 tracks and current 2: OFF returns false and keeps 2;
        // ALL_TRACKS moves to 0.
        int count = size();
        if (count == 0) {
            return false;
        }
        // A MANUAL next under ONE_TRACK still moves on; only a completed track is repeated.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && (currentIndex != -1)) {
            return true;
        }
        // No current track gives position 0, the first track.
        int position = orderOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. ALL_TRACKS wraps to the last, otherwise the
     * first track stays and false is returned.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        int position = orderOf(currentIndex);
        // With no current track, previous starts at the first track in play order.
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = count - 1;
        } else {
            return false;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Fills shuffled with the track indices in a random order.
     */
    void shuffle() {
        int count = size();
        shuffled = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
    }

    // The position of a track in play order (-1 for none); SHUFFLE walks shuffled.
    private int orderOf(int index) {
        if (playMode != PlayMode.SHUFFLE) {
            return index;
        }
        // A missing or wrongly sized shuffle is rebuilt, so the order changes after tracks are
        // added or removed.
        if ((shuffled == null) || (shuffled.size() != size())) {
            shuffle();
        }
        // -1 when index is -1, which next turns into position 0.
        return shuffled.indexOf(index);
    }

    // The track at a position in play order; orderOf has prepared shuffled.
    private int trackAt(int position) {
        // With any mode other than SHUFFLE, including null, the position is the index itself.
        return (playMode == PlayMode.SHUFFLE) ? shuffled.get(position) : position;
    }

    private static String optString(JSONObject json, String name) throws JSONException {
        // isNull is also true for a missing key, so absent fields read as null.
        return json.isNull(name) ? null : json.getString(name);
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String name, Class<E> type)
            throws JSONException {
        // An unknown name throws IllegalArgumentException, which load reports as a bad file.
        return json.isNull(name) ? null : Enum.valueOf(type, json.getString(name));
    }

    private static String nameOf(Enum<?> value) {
        // A null value makes put drop the key, and optString and optEnum read it back as null.
        return (value != null) ? value.name() : null;
    }

    static class Builder {
        enum State { LOADING, LOADED, CANCELLED }

        String id;
        String url;
        State state;
        ArrayList<AudioItem> items;
        long createdAt;
        Source sourceType;
        PlayMode playMode;
        RepeatMode repeatMode;
        String ownerClass;

        Builder(Context context) {
        }

        /**
         * The id is the url unless one was given.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            // With no id given, the id is the url.
            playlist.id = (id != null) ? id : url;
            playlist.url = url;
            playlist.items = items;
            playlist.createdAt = createdAt;
            playlist.sourceType = sourceType;
            // A null mode plays in list order, since orderOf shuffles only for SHUFFLE.
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder.
     */
    static class PlaylistLoader {
        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set on another thread is seen by the loading thread.
         */
        volatile FileState state = FileState.PENDING;
        // When the file was saved.
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file. A cancel stops the reading and leaves no playlist.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            String text;
            // The file lives in the app's private files folder.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                text = readText(in);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // A cancel during the read drops the text; state stays CANCELLED and no playlist is
            // kept.
            if (isCancelled()) {
                return;
            }
            Playlist loaded = new Playlist();
            try {
                JSONObject json = new JSONObject(text);
                synchronized (lock) {
                    // timestamp, createdAt and currentIndex are required: a missing one makes the
                    // file bad.
                    timestamp = json.getLong("timestamp");
                    loaded.id = optString(json, "id");
                    loaded.name = optString(json, "name");
                    loaded.title = optString(json, "title");
                    loaded.subtitle = optString(json, "subtitle");
                    loaded.description = optString(json, "description");
                    loaded.artwork = optString(json, "artwork");
                    loaded.url = optString(json, "url");
                    loaded.folder = optString(json, "folder");
                    loaded.sourceType = optEnum(json, "sourceType", Source.class);
                    loaded.playMode = optEnum(json, "playMode", PlayMode.class);
                    loaded.repeatMode = optEnum(json, "repeatMode", RepeatMode.class);
                    loaded.ownerClass = optString(json, "ownerClass");
                    loaded.createdAt = json.getLong("createdAt");
                    // With no saved player state the playlist keeps Stopped.
                    AudioService.State playerState = optEnum(json, "playerState", AudioService.State.class);
                    if (playerState != null) {
                        loaded.playerState = playerState;
                    }
                    JSONArray jsonItems = json.optJSONArray("items");
                    if (jsonItems != null) {
                        loaded.items = new ArrayList<>(jsonItems.length());
                        for (int i = 0; i < jsonItems.length(); i++) {
                            // Returning here releases the lock and leaves the loader with no
                            // playlist.
                            if (isCancelled()) {
                                return;
                            }
                            JSONObject jsonItem = jsonItems.getJSONObject(i);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.url = optString(jsonItem, "url");
                            builder.title = optString(jsonItem, "title");
                            builder.description = optString(jsonItem, "description");
                            builder.artist = optString(jsonItem, "artist");
                            builder.album = optString(jsonItem, "album");
                            builder.year = optString(jsonItem, "year");
                            builder.type = optEnum(jsonItem, "type", AudioItem.Type.class);
                            loaded.items.add(builder.build());
                        }
                    }
                    JSONArray jsonShuffled = json.optJSONArray("shuffled");
                    if (jsonShuffled != null) {
                        loaded.shuffled = new ArrayList<>(jsonShuffled.length());
                        for (int i = 0; i < jsonShuffled.length(); i++) {
                            loaded.shuffled.add(jsonShuffled.getInt(i));
                        }
                    }
                    // Set after the items, so an index beyond them becomes -1.
                    loaded.setCurrentIndex(json.getInt("currentIndex"));
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // A cancel during parsing still discards the result.
            if (!isCancelled()) {
                playlist = loaded;
                state = FileState.DONE;
            }
        }

        /**
         * Writes the playlist, stamped with the time of the save.
         */
        void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // The timestamp is set before writing and stays set even when the write fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("url", playlist.url);
                json.put("folder", playlist.folder);
                json.put("sourceType", nameOf(playlist.sourceType));
                json.put("playMode", nameOf(playlist.playMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("ownerClass", playlist.ownerClass);
                json.put("createdAt", playlist.createdAt);
                json.put("playerState", nameOf(playlist.playerState));
                json.put("currentIndex", playlist.currentIndex);
                // With no items the key is left out, and load then leaves items null.
                if (playlist.items != null) {
                    JSONArray jsonItems = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        JSONObject jsonItem = new JSONObject();
                        jsonItem.put("url", item.url);
                        jsonItem.put("title", item.title);
                        jsonItem.put("description", item.description);
                        jsonItem.put("artist", item.artist);
                        jsonItem.put("album", item.album);
                        jsonItem.put("year", item.year);
                        jsonItem.put("type", nameOf(item.type));
                        jsonItems.put(jsonItem);
                    }
                    json.put("items", jsonItems);
                }
                if (playlist.shuffled != null) {
                    json.put("shuffled", new JSONArray(playlist.shuffled));
                }
                // A write that fails midway leaves a short file, which load then rejects as a bad
                // playlist file.
                writeText(context.getFileStreamPath(filename), json.toString());
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            state = FileState.DONE;
        }

        /** The rest of the stream as UTF-8 text; the caller closes it. */
        static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Files are written as UTF-8 too, so the text round-trips.
            return out.toString("UTF-8");
        }

        private static void writeText(File file, String text) throws IOException {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes("UTF-8"));
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, as the activity does, on the manager's worker.
     */
    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        String title;
        String subtitle;
        String description;
        String artwork;
        volatile ExpandState state = ExpandState.PENDING;
        // Kept apart from state, so that a later state change cannot undo a cancel.
        private volatile boolean cancelled;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each position of the four arrays; none when their lengths differ.
         * A type must be an AudioItem.Type name.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            // This can replace a CANCELLED state, but isCancelled reads the separate flag, which
            // stays set.
            state = ExpandState.RUNNING;
            // Arrays of unequal length add no tracks and raise no error.
            if ((files.length == titles.length) && (files.length == descriptions.length)
                    && (files.length == types.length)) {
                for (int i = 0; i < files.length; i++) {
                    // A cancel keeps the tracks already added.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException and stops adding.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            return this;
        }

        /**
         * The playlist named by the id: its url is the id, so it stays the same playlist as the
         * one it was expanded from.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            synchronized (lock) {
                playlist.id = id;
                playlist.url = id;
                playlist.name = name;
                playlist.title = title;
                playlist.subtitle = subtitle;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.sourceType = Source.AUTOMATIC;
                playlist.createdAt = System.currentTimeMillis();
                // The list is handed over, not copied, so tracks added later appear in this
                // playlist.
                playlist.items = items;
            }
            // A cancelled expander still returns the playlist, but its state stays CANCELLED.
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return playlist;
        }

        void cancel() {
            // The flag is set first, so any reader that sees CANCELLED also sees the flag.
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
