/*
 * Keeps a screen's tracks in fixed rows, plus a separate permutation, order, that advance() and
 * previous() follow only in SHUFFLE mode; currentIndex holds a row, or -1 for none.
 * PlaylistExpander builds a playlist through expand() or withTracks() and then build(), and
 * replaces each podcast feed entry with the episodes read from its RSS over HTTP. PlaylistLoader
 * writes a playlist to an app-private JSON file and reads one back, recording its progress in a
 * LoadState. Navigation reads and writes currentIndex without locking; volatile covers only its
 * visibility across threads.
 */
package com.briritra.hanishakir;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play order, current track and modes. Items keep their places
 * (row i is getItem(i)); shuffling changes only the order advance() and previous() follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";

    /** The owner: the class name of the screen the list belongs to. */
    public String id;
    /** The storage key, "folder/playlist_…"; the part before "/" is the asset folder. */
    public String name;
    public String folder;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given rather than copying it, which is why build()
     * passes in its own copy.
     */
    private final List<AudioItem> items;
    /**
     * order.get(p) is the row at play position p. The constructor fills it with 0..n-1, so SHUFFLE
     * follows row order until shuffle() permutes it.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Volatile, so a read on another thread sees the latest write.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // The folder is the text before the first "/": "rock/playlist_1" gives "rock". A name with
        // no "/", or one that starts with it, leaves folder null.
        if (name != null && name.indexOf('/') > 0) {
            folder = name.substring(0, name.indexOf('/'));
        }
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public static void checkState() {
    }

    /** Whether a screen's arrays hold a podcast feed, which the manager's EXPAND turns into tracks. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only positions present in both arrays are checked, and a single FEED type is enough.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: any value is kept, and getCurrentItem() then returns null for one
        // outside the rows.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first row that matches by AudioItem.isSameAs wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Rows without an address are skipped, and a null uri argument never matches, so it
            // gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same owner, even when the objects differ. */
    public boolean isSameAs(Playlist other) {
        // A list with no id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean hasSameItems(Playlist other) {
        // Compares the rows pairwise in place; play order and current track are ignored.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order; the rows keep their places. */
    public void shuffle() {
        // Runs in either mode, but SEQUENTIAL ignores order, so the new order takes effect once
        // shuffleMode is SHUFFLE.
        Collections.shuffle(order);
    }

    private int playOrderAt(int position) {
        // Maps a play position to a row, and playPosition below is its inverse: with order [2, 0,
        // 1], position 2 is row 1 and row 0 is at position 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int playPosition(int index) {
        // A row that order does not hold, such as -1, gives -1 in both modes.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /** Moves back one track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Wraps from the first position to the last: with three rows in SEQUENTIAL, row 0 gives -1
        // and moves to row 2. With no current track (-1) the position is -2, which also wraps to
        // the last.
        int position = playPosition(currentIndex) - 1;
        currentIndex = playOrderAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it, and after the
     * last track OFF stops (false, the index unchanged); otherwise the order wraps round.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track's end repeats it; a MANUAL advance under ONE_TRACK moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid current track, the first play position is chosen.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) + 1 : 0;
        // Traced with three rows in SEQUENTIAL at row 2: the position is 3, so TRACK_ENDED under
        // OFF returns false and stays on row 2, while ALL_TRACKS or a MANUAL advance wraps to row
        // 0.
        if (position >= items.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrderAt(position);
        return true;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, types).
     * A podcast feed entry is replaced by the feed's episodes, fetched over the network.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public String version;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that another thread can read these flags, and set cancelled, while expand()
         * runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // The context's class name becomes the id, so a screen that passes itself becomes the
            // playlist's owner.
            id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set even when the arrays are empty, which makes build() return null.
            started = true;
            running = true;
            try {
                // cancelled is checked only between entries, so a feed that is being fetched is
                // read to its end first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Missing titles or descriptions become "", but types is indexed directly, so
                    // it must be at least as long as files.
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        try {
                            items.addAll(readFeed(files[i]));
                        } catch (IOException | XmlPullParserException e) {
                            // A feed that fails is logged and skipped, and the remaining entries
                            // are still expanded.
                            Log.w(TAG, "Feed " + files[i] + " not read", e);
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                // Cleared even when an entry throws, so isRunning() never stays true once expand()
                // has returned or failed.
                running = false;
            }
            return this;
        }

        /** One remote item per feed item that has an enclosure. */
        private static List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // An error status makes getInputStream throw an IOException, which expand() catches
            // for this feed.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser find the encoding in the document itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Text is reset at each start tag, so an end tag sees only text that came
                        // after the most recent start tag.
                        text = "";
                        if ("item".equals(parser.getName())) {
                            episode = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                        } else if (episode != null && "enclosure".equals(parser.getName())) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        if ("title".equals(parser.getName())) {
                            episode.title = text.trim();
                        } else if ("description".equals(parser.getName())) {
                            episode.description = text.trim();
                        } else if ("item".equals(parser.getName())) {
                            if (episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /** The playlist, or null when expanding yielded no track. */
        public Playlist build() {
            // A builder that was never expanded gives a playlist with no rows, not null.
            if (started && items.isEmpty()) {
                return null;
            }
            // Copied so that later expand() calls on this builder cannot change a playlist already
            // built; currentIndex starts at -1.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            // Stops expand() only before its next entry; the items gathered so far stay, and
            // build() still uses them.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON in app-private storage, stamped with the time of saving, and loads it
     * back.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * load() and save() set RUNNING first and FINISHED on success. Volatile so that another
         * thread can read it, or set it to CANCELLED, while they run.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for a damaged one. */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is read before parsing, as a single UTF-8 JSON object.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Damaged playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A state set elsewhere during the load, such as CANCELLED, is kept rather than
            // overwritten with FINISHED.
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                // Needs a playlist, either given to the constructor or read by load().
                byte[] data = toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
                // Checked after the JSON is built and before the file is opened, so a save
                // cancelled by then leaves any existing file untouched.
                if (state == LoadState.CANCELLED) {
                    throw new IOException("Saving " + fileName + " was cancelled");
                }
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.FINISHED;
        }

        public Playlist readPlaylist(Context context) {
            // The context is not used, and the result is null until a playlist has been given or
            // loaded.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put with a null value leaves the key out, and fromJson's
                // optString(key, null) turns a missing key back into null; title and description,
                // read with plain optString, come back as "" instead.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("category", playlist.category)
                    .put("author", playlist.author).put("artwork", playlist.artwork).put("version", playlist.version)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("expandPolicy", playlist.expandPolicy.name()).put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            // The play order is not stored: the constructor rebuilds it as row order, so a
            // restored SHUFFLE list follows row order until shuffle() runs.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.version = json.optString("version", null);
            // The three modes are required: a missing key throws a JSONException and an unknown
            // name an IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
