package net.mivorio.dev710560.app829175;

import android.content.Context;
import android.content.res.Resources;

import net.mivorio.dev710560.app829175.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes that decide which
 * track comes next, and the asset folder that holds its bundled tracks.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of "next"; TRACK_ENDED is the player reaching a track's end.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String title;
    public String author;
    public String description;
    public String genre;
    public String artwork;
    /**
     * Asset folder of the bundled tracks. A bundled track's uri is relative to it.
     */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 until a track is chosen.
     */
    private int currentIndex = -1;
    /**
     * Play order while shuffling: a permutation of the item indexes. Null until shuffle() runs.
     */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * A list whose track types name a remote file or a live stream is expanded by the section's
     * playlist manager and saved; a list of bundled tracks only is built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        if (resources.getStringArray(filesResId).length == 0) {
            return false;
        }
        for (String type : resources.getStringArray(trackTypesResId)) {
            if (AudioItem.Source.fromType(type).isStream()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screens call this before they compare their list with the player's. Playlists keep no
     * load state between comparisons here, so there is nothing to reset.
     */
    public static void resetLoadState() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * Returns null for an invalid index.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem current() {
        return get(this.currentIndex);
    }

    public int currentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isItemPlayable(int index) {
        AudioItem item = get(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /**
     * The id of a track is its uri. Null for an invalid index.
     */
    public String idAt(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem audioItem) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matches(audioItem)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfId(String id) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).uri.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever the tracks and their order.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    public boolean isSameOrder(Playlist other) {
        return other != null && Arrays.equals(this.order, other.order);
    }

    /**
     * Draws a new random play order. The current index is kept.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        this.order = new int[indexes.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track and returns its index. A track that ends under ONE_TRACK is played
     * again. Past the last track (in play order) ALL_TRACKS starts over, with a new order while
     * shuffling; otherwise the index stays and -1 is returned.
     */
    public int advance(AdvanceReason reason) {
        int size = this.items.size();
        if (size == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        boolean shuffled = this.shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (this.order == null || this.order.length != size)) {
            shuffle();
        }
        int position = positionOf(this.currentIndex) + 1;
        if (position >= size) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            if (shuffled) {
                shuffle();
            }
            position = 0;
        }
        this.currentIndex = shuffled ? this.order[position] : position;
        return this.currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. At the first
     * track it stays there.
     */
    public int previous() {
        if (this.items.isEmpty()) {
            return -1;
        }
        boolean shuffled = this.shuffleMode == ShuffleMode.SHUFFLE
                && this.order != null && this.order.length == this.items.size();
        int position = Math.max(positionOf(this.currentIndex) - 1, 0);
        this.currentIndex = shuffled ? this.order[position] : position;
        return this.currentIndex;
    }

    /**
     * Place of the index in play order, -1 when the index is not valid.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (this.shuffleMode == ShuffleMode.SHUFFLE && this.order != null && this.order.length == this.items.size()) {
            for (int i = 0; i < this.order.length; i++) {
                if (this.order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Builds a playlist from the four track arrays of a section: files, titles, descriptions and
     * track types, one entry per track.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String author;
        public String description;
        public String genre;
        public String artwork;
        /**
         * Asset folder of the bundled tracks; it becomes the playlist's folder.
         */
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * A missing title, description or type is taken as empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (this.state == PlaylistLoader.LoaderState.PENDING) {
                this.state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(trackTypes, i))));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(this.tracks);
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.author = this.author;
            playlist.description = this.description;
            playlist.genre = this.genre;
            playlist.artwork = this.artwork;
            playlist.folder = this.path;
            playlist.loadMode = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            this.state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's private storage. The file records when
     * it was saved, so a reader can tell how old it is.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the opened file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; content
         * that is not a playlist file leaves the loader FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            this.state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                this.json = new JSONObject(bytes.toString("UTF-8"));
                this.timestamp = this.json.getLong("timestamp");
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
            }
        }

        /**
         * Builds the playlist from the opened file. Null when nothing was opened or the loader was
         * cancelled.
         */
        public Playlist read(Context context) throws IOException {
            if (this.json == null || isCancelled()) {
                return null;
            }
            try {
                JSONArray tracks = this.json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", ""),
                            track.optString("description", ""), AudioItem.Source.valueOf(track.getString("source")));
                    item.trackTitle = track.optString("trackTitle", null);
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = this.json.optString("id", null);
                result.title = this.json.optString("title", null);
                result.author = this.json.optString("author", null);
                result.description = this.json.optString("description", null);
                result.genre = this.json.optString("genre", null);
                result.artwork = this.json.optString("artwork", null);
                result.folder = this.json.optString("folder", null);
                result.loadMode = LoadMode.valueOf(this.json.getString("loadMode"));
                result.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
                result.currentIndex = this.json.optInt("currentIndex", -1);
                if (!isCancelled()) {
                    this.state = LoaderState.FINISHED;
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                this.state = LoaderState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = LoaderState.RUNNING;
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("source", item.source.name())
                            .put("trackTitle", item.trackTitle)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                text = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", this.playlist.id)
                        .put("title", this.playlist.title)
                        .put("author", this.playlist.author)
                        .put("description", this.playlist.description)
                        .put("genre", this.playlist.genre)
                        .put("artwork", this.playlist.artwork)
                        .put("folder", this.playlist.folder)
                        .put("loadMode", this.playlist.loadMode.name())
                        .put("shuffleMode", this.playlist.shuffleMode.name())
                        .put("repeatMode", this.playlist.repeatMode.name())
                        .put("currentIndex", this.playlist.currentIndex)
                        .put("tracks", tracks)
                        .toString();
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            this.state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }
    }
}
