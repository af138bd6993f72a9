/*
 * Holds a station's track list and a current index that next() and previous() move through a play
 * order, either index order or a cached shuffle that starts at the current track. PlaylistExpander
 * turns a station's resource arrays into tracks, fetching .pls and .m3u files for their streams,
 * and build() hands them to a new playlist. PlaylistLoader saves a playlist through toJson in a
 * file that also holds the save time; load followed by getPlaylist rebuilds it with fromJson. Both
 * helpers keep a volatile LoaderState, so another thread can cancel a running step.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A station's tracks with the current track, its shuffle and repeat modes, and the player state a
 * station screen saved with it.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the last one finished. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The only field isSamePlaylist compares.
     */
    public String id;
    public String title;
    /** The asset folder of the playlist's asset tracks. */
    public String folder;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /**
     * Not written by toJson, so fromJson leaves it null.
     */
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a restored playlist starts at Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only through add, and never shrunk, so every index once valid stays valid.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 only while there are no tracks: add sets it to 0 on the first track, and setCurrentIndex
     * ignores indexes out of range.
     */
    private int currentIndex = -1;
    /** The play order while shuffling; made anew when the list or the mode changes. */
    private List<Integer> order;

    /** True when a track's file is a playlist file that expanding turns into its streams. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Pairs the two arrays by position up to the shorter one; asset tracks are never fetched,
        // so an asset named like a playlist file doesn't count.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String file)
    {
        // Lower-cased first so ".PLS" matches too; only the very end is checked, so a URL with a
        // query after the extension does not count.
        final String path = file.toLowerCase(Locale.US);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /** Called by the station screens before they compare their playlist with the service's. */
    public static void prepare()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Null for any index out of range, including -1 on an empty playlist.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 guard keeps an empty playlist from calling -1 its current track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        // TextUtils.equals treats two nulls as equal, so a null uri finds the first track that has
        // none.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Same playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /**
     * Moves to the next track in play order. At the end it wraps round under ALL_TRACKS; a track
     * that finished (AUTOMATIC) under ONE_TRACK stays current. Returns false where it can't move.
     */
    public boolean next(AdvanceMode mode)
    {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a finished track repeats: the index is kept and true tells the caller to
        // play it again, while a MANUAL skip still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        final List<Integer> order = playOrder();
        // The current track's place in the order plus one; e.g. sequential tracks 0-2 with 2
        // current give 3, which is past the end.
        final int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Dropping the cached order makes playOrder shuffle again for the next round.
                this.order = null;
                final List<Integer> reshuffled = playOrder();
                // After a fresh shuffle the finished track leads the order, so taking the second
                // place avoids replaying it at once unless it is the only track; e.g. tracks 0-3
                // ending on 2 may reshuffle to [2, 0, 3, 1], making 0 current.
                currentIndex = reshuffled.get(reshuffled.size() > 1 ? 1 : 0);
            } else {
                currentIndex = playOrder().get(0);
            }
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order, wrapping round to the last under ALL_TRACKS. */
    public boolean previous()
    {
        if (items.isEmpty()) {
            return false;
        }
        final List<Integer> order = playOrder();
        // For the first track in order this is -1, which wraps to the last under ALL_TRACKS
        // without reshuffling; e.g. sequential [0, 1, 2] from 0 goes to 2.
        final int position = order.indexOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = order.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            // Without ALL_TRACKS the index stays as it was.
            return false;
        }
        return true;
    }

    private List<Integer> playOrder()
    {
        final List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        // Index order is rebuilt on every call and never cached, so order only ever holds a
        // shuffle.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequence;
        }
        // A cached shuffle is reused until it is cleared or the track count no longer matches it.
        if (order == null || order.size() != items.size()) {
            // The current track leads the new order, so a shuffle plays every other track next.
            Collections.shuffle(sequence);
            if (currentIndex != -1) {
                // Integer.valueOf makes remove take the value, not a position; e.g. tracks 0-3
                // shuffled to [3, 0, 2, 1] with 2 current become [2, 3, 0, 1].
                sequence.remove(Integer.valueOf(currentIndex));
                sequence.add(0, currentIndex);
            }
            order = sequence;
        }
        return order;
    }

    private void add(AudioItem item)
    {
        items.add(item);
        // The first track added becomes current.
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so a null field is simply left out and comes
        // back as null through fromJson's optString fallbacks.
        json.put("id", id).put("title", title).put("folder", folder).put("description", description)
                .put("imageUrl", imageUrl).put("author", author).put("link", link)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.name()));
        }
        return json.put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        // The names must match the enum constants exactly; an unknown name throws
        // IllegalArgumentException from valueOf, not JSONException.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        final JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            // uri and type are read with getString, so each saved track must have both.
            playlist.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                    track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type"))));
        }
        // Restored after the tracks, since add has already set the index to 0; a saved index out
        // of range is ignored, leaving the first track current.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist from a station's tracks. A track whose file is a .pls or .m3u playlist is
     * fetched and replaced by the streams it lists.
     */
    public static class PlaylistExpander
    {
        public String id;
        public String title;
        /** The playlist's key, which names its asset folder. */
        public String path;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the loop in expand.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are read by position, so entry i of each describes the same track.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // titles, descriptions and types must be at least as long as files; items are never
            // cleared, so expanding twice appends the tracks again.
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // The loop stops before the next track as soon as state is no longer RUNNING.
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type != AudioItem.TrackType.ASSET && isPlaylistFile(files[i])) {
                        // Every stream of a fetched playlist becomes its own track with the
                        // station entry's title, description and type.
                        for (String stream : fetchEntries(files[i])) {
                            items.add(new AudioItem(titles[i], descriptions[i], stream, type));
                        }
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // Only a run not cancelled meanwhile is marked finished; a cancel during the last
                // fetch stays CANCELLED, so build returns null.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** The stream URLs a .pls (FileN=) or .m3u (plain lines) playlist file lists. */
        private static List<String> fetchEntries(String url) throws IOException
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each to connect and between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final List<String> entries = new ArrayList<>();
            try {
                // getResponseCode sends the request; any status but 200 is an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.toLowerCase(Locale.US).matches("file\\d+=.+")) {
                        entries.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        entries.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // An empty list is an error, so a track never quietly expands to nothing.
            if (entries.isEmpty()) {
                throw new IOException("no entries in " + url);
            }
            return entries;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build()
        {
            // A PENDING expander that never expanded still builds a playlist with no tracks.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Going through add makes the first track current.
            for (AudioItem item : items) {
                playlist.add(item);
            }
            return playlist;
        }

        public void cancel()
        {
            // Only sets the flag: expand stops before its next track, and a fetch already under
            // way runs to its end.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files with the time it was saved, and reads it back:
     * load reads the file and its save time, getPlaylist then makes the playlist.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread cancels a load by setting CANCELLED, which load
         * checks between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set only by a load that finished; getPlaylist reads the "playlist" object from it.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before it starts never opens the file.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    // A cancelled read returns without parsing or touching json.
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric timestamp counts as bad: the JSONException becomes an
                // IOException below and state becomes FAILED.
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file " + filename, e);
            }
        }

        /** The playlist load read, or null when there is none. */
        public Playlist getPlaylist(Context context)
        {
            // Null until a load has finished.
            if (json == null) {
                return null;
            }
            try {
                // A missing playlist object or a missing required field gives null here instead of
                // an exception.
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            // Needs a loader built with a playlist; MODE_PRIVATE replaces any earlier file of that
            // name with the timestamp and playlist layout that load expects.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Kept in timestamp too, so the saving loader reports the same value a later load
                // reads.
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot write playlist " + filename, e);
            }
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }
    }
}
