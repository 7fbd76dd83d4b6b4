/*
 * Describes one playlist entry and travels between components as a Parcelable. Its kind is read
 * from its type and url: isAsset treats a FILE whose url has no scheme as a name under the
 * playlist folder, and isHttp picks out web addresses. isSameAs is the identity test used to find
 * an entry again in a reloaded list. writeToParcel and CREATOR must keep the same field order.
 */
package nl.brinebex.apps;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. The url of an asset is a file name under the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of entries, named in lower case in the track_types arrays ("file", "podcast", ...).
     */
    public enum Type {
        FILE, PODCAST, STREAM, FEED;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isHttp() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.FILE && url != null && url.length() > 0 && Uri.parse(url).getScheme() == null;
    }

    // Only a web address means something to whoever reads a shared text; an asset name does not.
    public boolean hasLink() {
        return isHttp();
    }

    // An empty url matches nothing, so the empty item is never the same as a playlist entry.
    public boolean isSameAs(AudioItem other) {
        // Only type and url are compared; title, description and the other metadata may differ
        // between two copies of the same entry.
        return other != null && type == other.type && url != null && url.length() > 0 && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a real item never do, whichever side the null is
        // on.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels by its enum name and comes back through Type.valueOf; a null type stays
        // null on both sides.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor arguments are read in the order url, title, description,
            // matching the first three writes.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
