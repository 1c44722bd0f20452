/*
 * Holds a list of AudioItem tracks together with the current track, the position in it, an
 * optional shuffled play order and the repeat mode, and moves through them with next() and
 * previous(). Every instance joins one weak static set when it is created, so syncState() can
 * later fix the derived flags, a stale current index or a broken shuffle order on all instances at
 * once. Builder makes an instance from collected values. Expander makes one from the track arrays
 * and checks for cancellation between tracks. Serializer turns an instance into JSON text and
 * back, and the Playlist(Serializer, Context) constructor copies what was read into a new live
 * instance.
 */
package com.priteren.panduaniduladha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * An ordered list of tracks with its current track, playback position, shuffle order and modes.
 * Builder makes one from resources, Expander in the background, and Serializer saves and loads it
 * as JSON.
 */
public class Playlist {
    public enum SourceType {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the list moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** Every playlist still in use, for syncState. */
    private static final Set<Playlist> LIVE = Collections.newSetFromMap(new WeakHashMap<Playlist, Boolean>());

    public String name;
    public String id;
    public String title;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public String folder;
    public String contentType;
    public long updatedAt;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Play order as a permutation of item indexes. It is null until shuffle() runs and is rebuilt
     * whenever it no longer fits the items.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; every setter and reader here maps an out-of-range index to -1.
     */
    public int currentTrack = -1;
    /**
     * Reset to 0 whenever setCurrentIndex changes the current track.
     */
    public int position;
    /**
     * shuffle and repeat only mirror shuffleMode and repeatMode, and syncFlags() derives them
     * again. next(), previous() and the play order read only the modes, so changing these two
     * flags alone changes no behaviour.
     */
    public boolean shuffle;
    public boolean repeat;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Every instance, however it is made, passes through here and joins LIVE. The lock is needed
     * because the set is backed by a WeakHashMap, which is not synchronized, and Expander and
     * Serializer can create playlists off the main thread.
     */
    private Playlist() {
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    /**
     * The playlist that the serializer read.
     */
    public Playlist(Serializer serializer, Context context) {
        // When the serializer read nothing, the new list keeps its defaults: no items, no current
        // track and sequential, non-repeating modes.
        this();
        Playlist read = serializer.playlist;
        if (read != null) {
            name = read.name;
            id = read.id;
            title = read.title;
            sourceType = read.sourceType;
            folder = read.folder;
            contentType = read.contentType;
            updatedAt = read.updatedAt;
            // Copies both lists so this instance and the one the serializer holds never share
            // them.
            items = new ArrayList<>(read.items);
            shuffleOrder = read.shuffleOrder != null ? new ArrayList<>(read.shuffleOrder) : null;
            playerState = read.playerState;
            currentTrack = read.isValidIndex(read.currentTrack) ? read.currentTrack : -1;
            position = read.position;
            shuffleMode = read.shuffleMode;
            repeatMode = read.repeatMode;
        }
        // Flags are derived again from the copied modes instead of being copied.
        syncFlags();
    }

    /**
     * Whether the playlist manager builds this list in the background: true when the track arrays
     * hold a remote track.
     */
    public static boolean isExpandable(Context context) {
        // A single probe item is reused for every file string so that isRemote() can be asked of
        // the bare uris. The first remote one ends the search.
        String[] files = context.getResources().getStringArray(R.array.Audio158714_track_files);
        if (files != null) {
            AudioItem probe = new AudioItem();
            for (String file : files) {
                probe.uri = file;
                if (probe.isRemote()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Brings every live playlist's flags, shuffle order and current track in line with its modes
     * and items.
     */
    public static void syncState() {
        // The live set is copied under its lock, and each list is repaired outside it, so the lock
        // is not held while shuffling.
        ArrayList<Playlist> lists;
        synchronized (LIVE) {
            lists = new ArrayList<>(LIVE);
        }
        for (Playlist list : lists) {
            list.syncFlags();
            if (!list.isValidIndex(list.currentTrack)) {
                list.currentTrack = -1;
            }
            // A sequential list keeps whatever stale shuffleOrder it has; isShuffled() rebuilds it
            // if the mode later switches to SHUFFLE.
            if (list.shuffleMode == ShuffleMode.SHUFFLE && !list.hasValidShuffleOrder()) {
                list.shuffle();
            }
        }
    }

    /**
     * repeat is true for both ONE_TRACK and ALL_TRACKS, and a null repeatMode counts as off. A
     * null shuffleMode just gives false.
     */
    private void syncFlags() {
        shuffle = shuffleMode == ShuffleMode.SHUFFLE;
        repeat = repeatMode != null && repeatMode != RepeatMode.OFF;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The key the audio cache files the item under: its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    /**
     * Makes the given track current, or none for an invalid index; the position restarts when the
     * track changes.
     */
    public void setCurrentIndex(int index) {
        // Example: on a 3-track list with current track 2, setCurrentIndex(2) keeps the position.
        // setCurrentIndex(5) becomes -1 and resets the position, unless the current track was
        // already -1.
        int newIndex = isValidIndex(index) ? index : -1;
        if (newIndex != currentTrack) {
            position = 0;
        }
        currentTrack = newIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    /**
     * Whether the other list is this playlist, possibly another copy of it: the same id.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        // Lists with null ids count as the same only when they are the very same object.
        return other == this || (id != null && id.equals(other.id));
    }

    /**
     * A new random play order; the current track, if any, comes first.
     */
    public void shuffle() {
        // Example: 4 items with current track 2, and Collections.shuffle gives [3,2,0,1]. Moving 2
        // to the front gives [2,3,0,1], so the playing track stays at place 0 and the rest follow.
        int size = size();
        ArrayList<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        int current = getCurrentIndex();
        if (current != -1) {
            // Integer.valueOf makes remove() drop the element equal to current rather than the
            // element at index current.
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffleOrder = order;
    }

    /**
     * Valid means a permutation of 0..size-1: the right length, no null, nothing out of range and
     * no repeats. Example: for size 3, [2,0,2] fails at the second 2, and [0,1] fails on its
     * length.
     */
    private boolean hasValidShuffleOrder() {
        int size = size();
        if (shuffleOrder == null || shuffleOrder.size() != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (Integer index : shuffleOrder) {
            if (index == null || index < 0 || index >= size || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /** Whether the play order is the shuffle order, made anew when it no longer fits the items. */
    private boolean isShuffled() {
        // Calling this may replace shuffleOrder as a side effect, so trackAt and placeOf always
        // work on an order that fits the current items.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (!hasValidShuffleOrder()) {
            shuffle();
        }
        return true;
    }

    /** The track at a place in the play order. */
    private int trackAt(int place) {
        return isShuffled() ? shuffleOrder.get(place) : place;
    }

    /** The place of a track in the play order. */
    private int placeOf(int track) {
        // Because the order was just checked to be a full permutation, a valid track index is
        // always found and indexOf never returns -1 here.
        return isShuffled() ? shuffleOrder.indexOf(track) : track;
    }

    /**
     * Moves to the next track of the play order. A track that ended is kept with ONE_TRACK, the
     * order wraps around with ALL_TRACKS, and otherwise the last track stays current.
     *
     * @return false when the list stops where it is
     */
    public boolean next(AdvanceReason reason) {
        // Example: shuffleOrder is [2,0,1] and the current track is 0, which sits at place 1, so
        // next moves to trackAt(2) = 1. From track 1, at the last place, it wraps to track 2 only
        // with ALL_TRACKS.
        int size = size();
        if (size == 0) {
            return false;
        }
        int current = getCurrentIndex();
        // With no current track, the first place of the play order becomes current, whatever the
        // reason.
        if (current == -1) {
            setCurrentIndex(trackAt(0));
            return true;
        }
        // ONE_TRACK holds only when the track ended; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            position = 0;
            return true;
        }
        int place = placeOf(current);
        if (place + 1 < size) {
            setCurrentIndex(trackAt(place + 1));
            return true;
        }
        // With ALL_TRACKS, a manual next at the end wraps around too.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(trackAt(0));
            // With a single track, trackAt(0) is the current track, so setCurrentIndex keeps the
            // position; this reset restarts the track instead.
            position = 0;
            return true;
        }
        // The current track and position are left as they were.
        return false;
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps around only with
     * ALL_TRACKS.
     *
     * @return false when the list stays where it is
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        int current = getCurrentIndex();
        // With no current track, previous also starts at the first place of the play order, not
        // the last.
        if (current == -1) {
            setCurrentIndex(trackAt(0));
            return true;
        }
        int place = placeOf(current);
        if (place > 0) {
            setCurrentIndex(trackAt(place - 1));
            return true;
        }
        // ONE_TRACK never wraps backwards; only ALL_TRACKS does.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(trackAt(size - 1));
            // The same one-track case as in next(): the explicit reset restarts the track when it
            // stays current.
            position = 0;
            return true;
        }
        return false;
    }

    private static AudioItem makeItem(String file, String title, String description, String type) {
        AudioItem.Builder itemBuilder = new AudioItem.Builder();
        itemBuilder.uri = file;
        itemBuilder.title = title;
        itemBuilder.description = description;
        // valueOf throws IllegalArgumentException for a name that matches no ItemType, and
        // Expander.addTracks turns that into FAILED.
        itemBuilder.type = AudioItem.ItemType.valueOf(type);
        return itemBuilder.build();
    }

    /**
     * Collects a playlist's values; build() makes it.
     */
    public static class Builder {
        public enum BuildState {
            BUILDING,
            DONE,
            CANCELLED
        }

        public String name;
        public String id;
        public BuildState state = BuildState.BUILDING;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * @param context unused; callers pass their activity
         */
        public Builder(Context context) {
        }

        /**
         * Null modes fall back to SEQUENTIAL and OFF. The shuffle runs while currentTrack is still
         * -1, so the whole order is random with no track pinned first.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            playlist.sourceType = sourceType;
            playlist.updatedAt = timestamp;
            if (items != null) {
                // A null items list leaves the playlist's own empty list in place; otherwise the
                // builder's list is copied.
                playlist.items = new ArrayList<>(items);
            }
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.syncFlags();
            if (playlist.shuffle) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track resource arrays, for the playlist manager's worker thread;
     * cancel() stops it between tracks.
     */
    public static class Expander {
        public enum State {
            READY,
            EXPANDING,
            EXPANDED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a cancel() made on another thread is seen by the addTracks loop.
         */
        public volatile State state = State.READY;
        /**
         * currentTrack, position, shuffle and repeat are read only by build(), to carry an earlier
         * list's place and modes over to the new one.
         */
        public int currentTrack = -1;
        public int position;
        public boolean shuffle;
        public boolean repeat;
        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per array entry; the four arrays must be of the same length and every type
         * an AudioItem.ItemType name, or the expansion fails.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before the call keeps its CANCELLED state instead of being overwritten
            // with EXPANDING.
            if (isCancelled()) {
                return this;
            }
            state = State.EXPANDING;
            // Example: three files with two titles fails at once, and no items are added.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                state = State.FAILED;
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so cancel() stops between tracks; the items added so
                // far stay in the list, but build() will not return them.
                if (isCancelled()) {
                    return this;
                }
                try {
                    items.add(makeItem(files[i], titles[i], descriptions[i], types[i]));
                } catch (IllegalArgumentException e) {
                    state = State.FAILED;
                    return this;
                }
            }
            // A cancel seen here keeps the state CANCELLED rather than EXPANDED.
            if (!isCancelled()) {
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * The expanded playlist, with the current track, position and flags carried over; null
         * unless the expansion completed.
         */
        public Playlist build() {
            // READY, EXPANDING, FAILED and CANCELLED all give null.
            if (state != State.EXPANDED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.sourceType = SourceType.AUTOMATIC;
            playlist.updatedAt = System.currentTimeMillis();
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffle ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            // shuffle maps to SHUFFLE and repeat maps to ALL_TRACKS, so a list built here never
            // has ONE_TRACK.
            playlist.repeatMode = repeat ? RepeatMode.ALL_TRACKS : RepeatMode.OFF;
            playlist.syncFlags();
            // A saved index beyond the new item count is dropped, leaving no current track and
            // position 0.
            if (playlist.isValidIndex(currentTrack)) {
                playlist.currentTrack = currentTrack;
                playlist.position = position;
            }
            // Shuffling after the current track is set puts that track first in the new order.
            if (shuffle) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist as JSON, or reads one back from an internal file.
     */
    public static class Serializer {
        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The list to write or, after a successful read, the list that was read; the
         * Playlist(Serializer, Context) constructor copies it from here.
         */
        private Playlist playlist;

        /** A serializer to read with. */
        public Serializer() {
        }

        /** A serializer that writes the given playlist. */
        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes the playlist and the write time as UTF-8 JSON.
         */
        public void write(DataOutputStream out) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            // One time value goes into both the JSON and timestamp, so the two always match.
            long now = System.currentTimeMillis();
            String text;
            try {
                text = toJson(playlist, now).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Only the JSON bytes are written, with no length prefix, so read() takes the whole
            // file as one document.
            out.write(text.getBytes(StandardCharsets.UTF_8));
            timestamp = now;
        }

        /**
         * Reads the internal file; a cancel while reading leaves the state CANCELLED.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void read(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            // A missing file fails at once with FAILED, before any byte is read.
            state = State.LOADING;
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel during the read returns without an error. The state stays CANCELLED
                    // and the held playlist is unchanged, and finally still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = fromJson(json);
                // fromJson returns null only when cancelled, so this return also leaves the state
                // CANCELLED.
                if (read == null) {
                    return;
                }
                // The timestamp key is required: a file without it throws JSONException and is
                // reported as not a playlist.
                timestamp = json.getLong("timestamp");
                playlist = read;
                if (!isCancelled()) {
                    state = State.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist list, long now) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", now);
            json.put("name", list.name);
            json.put("id", list.id);
            json.put("title", list.title);
            // Enums are stored by name(). A null value passed to put() removes the key in
            // org.json, and string() reads a missing key back as null, so nulls survive the round
            // trip.
            json.put("sourceType", list.sourceType != null ? list.sourceType.name() : null);
            json.put("folder", list.folder);
            json.put("contentType", list.contentType);
            json.put("updatedAt", list.updatedAt);
            json.put("playerState", list.playerState != null ? list.playerState.name() : null);
            // getCurrentIndex() writes -1 for an out-of-range current track.
            json.put("currentTrack", list.getCurrentIndex());
            json.put("position", list.position);
            json.put("shuffleMode", list.shuffleMode != null ? list.shuffleMode.name() : null);
            json.put("repeatMode", list.repeatMode != null ? list.repeatMode.name() : null);
            if (list.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : list.shuffleOrder) {
                    // A null entry is written as -1, which hasValidShuffleOrder later rejects, and
                    // that triggers a fresh shuffle.
                    order.put(index != null ? index : -1);
                }
                json.put("shuffleOrder", order);
            }
            JSONArray items = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                AudioItem item = list.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("type", item.type != null ? item.type.name() : null);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /** The playlist in the JSON, or null when cancelled on the way. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            // Missing or null enum names fall back to the defaults, and unknown ones throw
            // IllegalArgumentException. items is required, and shuffleOrder is optional.
            Playlist list = new Playlist();
            list.name = string(json, "name");
            list.id = string(json, "id");
            list.title = string(json, "title");
            String sourceType = string(json, "sourceType");
            list.sourceType = sourceType != null ? SourceType.valueOf(sourceType) : SourceType.AUTOMATIC;
            list.folder = string(json, "folder");
            list.contentType = string(json, "contentType");
            list.updatedAt = json.optLong("updatedAt", 0L);
            String playerState = string(json, "playerState");
            list.playerState = playerState != null
                    ? AudioService.PlayerState.valueOf(playerState) : AudioService.PlayerState.Stopped;
            String shuffleMode = string(json, "shuffleMode");
            list.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : ShuffleMode.SEQUENTIAL;
            String repeatMode = string(json, "repeatMode");
            list.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : RepeatMode.OFF;
            JSONArray items = json.getJSONArray("items");
            list.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                // Checked before each item, so a large list can be abandoned partway through.
                if (isCancelled()) {
                    return null;
                }
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = string(entry, "uri");
                item.title = string(entry, "title");
                item.description = string(entry, "description");
                item.album = string(entry, "album");
                item.artist = string(entry, "artist");
                item.year = string(entry, "year");
                String type = string(entry, "type");
                // An item without a type defaults to FILE.
                item.type = type != null ? AudioItem.ItemType.valueOf(type) : AudioItem.ItemType.FILE;
                list.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                list.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    // The order is taken as stored. It is only checked later, by syncState() or
                    // isShuffled(), which reshuffle it if it does not fit.
                    list.shuffleOrder.add(order.getInt(i));
                }
            }
            int current = json.optInt("currentTrack", -1);
            // Checked after the items are loaded, because validity depends on their count.
            list.currentTrack = list.isValidIndex(current) ? current : -1;
            list.position = json.optInt("position", 0);
            list.syncFlags();
            return list;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for JSON null, so both read back as
            // null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
