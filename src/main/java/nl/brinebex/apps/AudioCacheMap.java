/*
 * Holds each uri's cache record (pin flag, local path, status, progress) and creates a record on
 * the first write to a uri. Every write is reported to statusListener. Reads never create records,
 * and they fall back to defaults for unknown or null uris. save and load move the records to and
 * from a UTF-8 JSON file with one object per uri.
 */
package nl.brinebex.apps;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.brinebex.apps.CacheItem.ItemStatus;

/**
 * Cache records keyed by uri. A loader thread may fill a map that the main thread already reads,
 * so the records are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the downloaded files, set by AudioCacheService when it is created.
     */
    static String directory = "";

    public AudioCacheApi.StatusListener statusListener;
    public MapListener mapListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Copies every record of other into this map; other's records replace this map's for the same
     * uri.
     */
    public void merge(AudioCacheMap other) {
        if (other != null && other != this) {
            // putAll copies references, so both maps then hold the same CacheItem objects; no
            // listener is told of the merge.
            items.putAll(other.items);
        }
    }

    /**
     * Creates and stores a blank record on the first write to a uri; the read methods never call
     * it.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Every change is reported to statusListener, which stamps it for the next save.
     */
    private void changed(String uri, CacheItem item) {
        // Read once into a local, so the null check and the call use the same listener even if the
        // field changes between them.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, item.state);
        }
    }

    public void setProgress(String uri, int progress) {
        if (uri != null) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            changed(uri, item);
        }
    }

    public void setStatus(String uri, ItemStatus status) {
        if (uri != null) {
            CacheItem item = obtain(uri);
            item.state = status;
            changed(uri, item);
        }
    }

    public void setFlag(String uri, boolean pinned) {
        if (uri != null) {
            CacheItem item = obtain(uri);
            item.pinned = pinned;
            changed(uri, item);
        }
    }

    public void setPath(String uri, String path) {
        if (uri != null) {
            CacheItem item = obtain(uri);
            item.localPath = path != null ? path : "";
            changed(uri, item);
        }
    }

    public ItemStatus getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Unknown or null uris read as NONE, never as null.
        return item != null ? item.state : ItemStatus.NONE;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isAvailable(String uri) {
        // True for any record, even one with only progress set; isCached is the one that checks
        // pinned.
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.pinned;
    }

    public String getLocalPath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.localPath != null ? item.localPath : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file in the cache folder named after the uri's last path segment, prefixed with the uri's
     * hash so two episodes with the same file name do not share a file.
     */
    public String generatePath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // A uri without '/' keeps its whole text, since lastIndexOf returns -1.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The saved form: one JSON object keyed by uri, written beside the file and renamed over it,
     * so a reader never sees half a map.
     */
    void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("pinned", item.pinned);
            record.put("localPath", item.localPath);
            // The enum name is stored so that load can turn it back with valueOf.
            record.put("state", item.state.name());
            record.put("progress", item.progress);
            json.put(entry.getKey(), record);
        }
        File temp = new File(file.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            writer.write(json.toString());
        } finally {
            // Closed in finally so the temp file's stream is released even when writing fails.
            writer.close();
        }
        // When the rename fails, the temp file is removed and the old file, if any, is left as it
        // was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException(file.getPath());
        }
    }

    void load(File file) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            // The whole file is read in 4096-char chunks before parsing starts.
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        JSONObject json = new JSONObject(text.toString());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            // The opt getters give false, an empty path and 0 for missing fields instead of
            // throwing.
            item.pinned = record.optBoolean("pinned");
            item.localPath = record.optString("localPath");
            try {
                // A missing or unknown state name becomes NONE.
                item.state = ItemStatus.valueOf(record.optString("state"));
            } catch (IllegalArgumentException e) {
                item.state = ItemStatus.NONE;
            }
            item.progress = record.optInt("progress");
            // Loaded records replace those with the same uri and other records stay; no listener
            // is told of them.
            items.put(uri, item);
        }
    }
}
