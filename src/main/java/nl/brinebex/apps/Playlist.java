/*
 * Holds an ordered list of AudioItems with a cursor, currentIndex, that next() and previous() move
 * through a play order. That order is the item order itself in SEQUENTIAL mode, or a shuffled
 * permutation in SHUFFLE mode that is rebuilt when missing or stale. PlaylistExpander turns
 * parallel resource arrays into a list: it replaces each feed entry with the episodes of its RSS
 * feed, fetched over the network, and sets the list's modes and folder. PlaylistLoader writes a
 * list to a private JSON file and reads it back, with a volatile state that other threads set to
 * CANCELLED to stop a load. A saved list keeps its tracks and modes but not the cursor, the
 * shuffle order or the playback state.
 */
package nl.brinebex.apps;

import android.content.Context;
import android.content.res.Resources;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current track) that moves by the playlist and repeat
 * modes. Lists are built by PlaylistExpander and saved and read back by PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_FINISHED }

    // AUTOMATIC: the expander fetches every feed entry when it builds the list.
    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String name;
    /**
     * The asset folder holding the list's FILE entries: the part of the id before its first '/'
     * ("Audio433538/playlist_..." keeps its files in assets/Audio433538/). The expander sets it
     * so unless it is handed another one; a saved list keeps it.
     */
    public String folder;
    public String language;
    public String origin;
    public AudioItem.Type defaultTrackType;
    /**
     * next() and previous() read both modes on every move, so a change takes effect at the next
     * step; switching to SHUFFLE builds an order on first use.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; the methods here keep the cursor either at -1 or at a valid
     * index.
     */
    private int currentIndex = -1;
    // Item indexes in play order, made by shuffle() and used only in SHUFFLE mode.
    private int[] shuffleOrder;

    /**
     * The list is kept, not copied, so later changes to the caller's list show up here.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * The screens call this before comparing lists. A Playlist keeps no state shared between
     * instances, so there is nothing to check.
     */
    public static void validate() {
    }

    /**
     * True when the arrays hold a feed entry with an address, which the list is expanded from.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Arrays are paired by index and the longer one's extra entries are skipped. Types
        // {"file","feed"} with files {"a.mp3",""} give false, since the feed has no address.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("feed".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null, so getItem() returns null while no track
        // is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing and yields -1; otherwise the first item with an equal url
            // wins.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list clears the cursor to -1 instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // -1 is never current, so a -1 from indexOf does not match an empty cursor.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps a finished track current, so it plays
     * again; a manual step moves on. At the end of the list only a repeat mode wraps to the start.
     * Returns false, with the cursor kept, when there is nowhere to go.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // With no current track, the first track in play order is chosen, and that counts as a
        // move.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_FINISHED) {
            return true;
        }
        // With SEQUENTIAL, three tracks and current 2, position 3 equals size. OFF then returns
        // false, while ALL_TRACKS, or ONE_TRACK on a manual step, goes to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position == size) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // At the start of the list only a repeat mode wraps to the end.
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // From position 0 this gives -1: OFF stays put and returns false, and any repeat mode
        // jumps to position size - 1.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = size - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order. The current track leads it, so shuffling goes on from the
     * track that plays and every other track comes once before the end.
     */
    public void shuffle() {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates: each step swaps slot i with a random slot from 0 to i, so every order has
        // the same chance.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track into slot 0: with current 2, the order {3, 2, 0, 1} becomes {2,
        // 3, 0, 1}. With no current track (-1) the order stays as drawn.
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
        shuffleOrder = order;
    }

    private int[] playOrder() {
        // Null means the play order equals the item order, which indexAt and positionOf then use
        // as is.
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return null;
        }
        // A list loaded or switched to SHUFFLE without a shuffle() gets its order here.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int indexAt(int position) {
        int[] order = playOrder();
        return order != null ? order[position] : position;
    }

    /**
     * In SHUFFLE it scans the order for the item index; since the order holds every valid index
     * once, -1 comes back only for an index outside the list.
     */
    private int positionOf(int index) {
        int[] order = playOrder();
        if (order == null) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; a list with a null id is not the same even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    // The same list holding the same tracks in the same order.
    public boolean isEqualTo(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * Builds a Playlist from tracks given as the four parallel resource arrays (files, titles,
     * descriptions, types). With ExpandMode.AUTOMATIC each feed entry is fetched and its episodes
     * take its place; build() then runs on the network, so only the managers' worker threads
     * build lists that hold feeds.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public String language;
        public String origin;
        // The type of an entry whose track_types item is empty or missing; FILE when not set.
        public AudioItem.Type defaultTrackType;
        // The screens name themselves here; the built list does not need it.
        public String ownerClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Entries gathered by addTracks, in array order; build() reads them and does not remove
         * them.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * running is true only while build() runs, finished is set when build() returns by any
         * path, and cancelled is set by cancel() from any thread.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * The context is not kept; id and name start null and are set through the public fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The array ids come in the order files, titles, descriptions, types, while isExpandable
         * takes types before files.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                String type = entry(types, i);
                // The type text is upper-cased in the US locale and must name an AudioItem.Type,
                // so "feed" becomes FEED, and any other text throws IllegalArgumentException.
                // defaultTrackType is read here, so it must be set before addTracks to take
                // effect.
                AudioItem.Type trackType = type.length() > 0 ? AudioItem.Type.valueOf(type.toUpperCase(Locale.US)) :
                        (defaultTrackType != null ? defaultTrackType : AudioItem.Type.FILE);
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), trackType));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A missing entry in a shorter array reads as empty text, so the files array alone
            // sets how many tracks there are.
            return index < array.length ? array[index] : "";
        }

        /**
         * Returns the list, or null when cancelled or when it has feeds and none of them could be
         * had. A single feed that cannot be had is left out and the rest of the list stays.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                int feeds = 0;
                int feedsFetched = 0;
                for (AudioItem track : tracks) {
                    // Cancel is checked before each entry; readFeed also stops on it, so a cancel
                    // during a feed fetch ends the build soon after.
                    if (cancelled) {
                        return null;
                    }
                    if (track.type == AudioItem.Type.FEED && expandMode == ExpandMode.AUTOMATIC) {
                        feeds++;
                        List<AudioItem> episodes = fetchFeed(track.url);
                        if (episodes != null) {
                            items.addAll(episodes);
                            feedsFetched++;
                        }
                    } else {
                        items.add(track);
                    }
                }
                // With entries file, feed A and feed B, where only B loads, the list holds the
                // file plus B's episodes. If both feeds fail the result is null. A list without
                // feeds is always built unless cancelled.
                if (cancelled || (feeds > 0 && feedsFetched == 0)) {
                    return null;
                }
                Playlist playlist = new Playlist(id, name, items);
                // The id "Audio433538/playlist_x" gives the folder "Audio433538"; an id with no
                // '/', or one starting with '/', gives null.
                playlist.folder = folder != null ? folder : (id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null);
                playlist.language = language;
                playlist.origin = origin;
                playlist.defaultTrackType = defaultTrackType;
                playlist.playlistMode = playlistMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            } finally {
                // Runs on every return, null results included, so isPending turns false once
                // build() has been called.
                running = false;
                finished = true;
            }
        }

        private List<AudioItem> fetchFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // 10 s limits on connecting and on each read. A timeout, a bad url, a status other
                // than 200 or broken XML all yield null, which build() counts as a feed that could
                // not be had.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    return readFeed(in);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Each RSS <item> with an <enclosure> becomes a PODCAST entry.
        private List<AudioItem> readFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            boolean inItem = false;
            String title = null;
            String description = null;
            String url = null;
            // Stops early on cancel and returns what was read so far; build() then sees the cancel
            // and discards it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Each <item> start clears the fields, so values never carry over from the
                    // previous item; title and description tags outside an item, such as the
                    // channel's, are ignored.
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = null;
                        description = null;
                        url = null;
                    } else if (inItem && "title".equals(tag)) {
                        title = parser.nextText();
                    } else if (inItem && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (inItem && "enclosure".equals(tag)) {
                        // Only the enclosure's url attribute is kept.
                        url = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // An item without an enclosure url is dropped.
                    if (url != null) {
                        episodes.add(new AudioItem(url, title, description, AudioItem.Type.PODCAST));
                    }
                }
            }
            return episodes;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before build() has started and while no cancel is set.
            return !running && !finished && !cancelled;
        }
    }

    /**
     * Saves a list as JSON, with the time of saving, into the app's files, and reads it back:
     * load() reads the file and its timestamp, toPlaylist() hands over the list it held.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Other threads set CANCELLED to stop a load.
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch, set by save() and by a successful load().
         */
        public long timestamp;
        /**
         * Given to the constructor for saving or replaced by load(); null before either.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Needs a playlist from the constructor. The file is written in full and replaces any
         * earlier file of the same name.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("language", playlist.language);
                json.put("origin", playlist.origin);
                // Enums are stored by name and passed back to valueOf by load(), so renaming a
                // constant makes older files fail to load.
                json.put("defaultTrackType", playlist.defaultTrackType != null ? playlist.defaultTrackType.name() : null);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("url", item.url);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                // MODE_PRIVATE keeps the file to this app and truncates an existing one.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // A CANCELLED set during the write is kept, so callers still see the cancel; only
                // RUNNING moves on to DONE.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type; both failure
                // paths leave FAILED.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Throws FileNotFoundException when the file is missing, and an IOException when it
         * cannot be read as a saved list.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it began reads nothing and keeps CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reads the whole file into memory before parsing; it is decoded as UTF-8, as
                    // save() wrote it.
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Checked again after the read, so a cancel then skips parsing and leaves playlist
                // unchanged.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray itemsJson = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < itemsJson.length(); i++) {
                    JSONObject itemJson = itemsJson.getJSONObject(i);
                    // type, playlistMode, repeatMode and timestamp are required. A missing key
                    // throws JSONException and an unknown name throws IllegalArgumentException,
                    // and both become an IOException with state FAILED.
                    AudioItem item = new AudioItem(string(itemJson, "url"), string(itemJson, "title"),
                            string(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.artist = string(itemJson, "artist");
                    item.album = string(itemJson, "album");
                    item.year = string(itemJson, "year");
                    items.add(item);
                }
                // The new list starts with no current track, no shuffle order and playbackState
                // Stopped, whatever they were when it was saved.
                Playlist loaded = new Playlist(string(json, "id"), string(json, "name"), items);
                loaded.folder = string(json, "folder");
                loaded.language = string(json, "language");
                loaded.origin = string(json, "origin");
                String defaultTrackType = string(json, "defaultTrackType");
                loaded.defaultTrackType = defaultTrackType != null ? AudioItem.Type.valueOf(defaultTrackType) : null;
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                // playlist is replaced only after every field has parsed, so a failed load keeps
                // the previous list.
                playlist = loaded;
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        // A null field is left out when saving, so a missing key reads back as null.
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /**
         * Returns the list held now: the one given to the constructor or the last one loaded, and
         * null when there is neither.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * PENDING lasts only until the first save or load; nothing sets it back.
         */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
