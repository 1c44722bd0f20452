/*
 * Describes one playable track and carries it between components as a Parcelable. The uri decides
 * the source: isAsset takes a relative name without a scheme as an asset, isRemote accepts http
 * and https, and only remote items are cacheable. Equality and hashing cover every text field plus
 * the type. The parcel writes its fields in one fixed order, which the Parcel constructor reads
 * back.
 */
package com.priteren.panduaniduladha;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One track of a playlist: where it is (an asset name, a local path or a remote url), what it is
 * called and what kind of source it is.
 */
public class AudioItem implements Parcelable {
    /** A uri that starts with a scheme, such as "file:", "content:" or "http:". */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*");

    public enum ItemType {
        FILE,
        STREAM,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public ItemType type;

    /**
     * Collects the values of a new item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public ItemType type = ItemType.FILE;

        /**
         * A null type falls back to FILE; album, artist and year stay null.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type != null ? type : ItemType.FILE;
            return item;
        }
    }

    /**
     * type defaults to FILE and all texts start null.
     */
    public AudioItem() {
        type = ItemType.FILE;
    }

    protected AudioItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes: uri, title, description, album, artist,
        // year, then the type name.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type name comes back as FILE, so a null type does not survive a round trip.
        type = typeName != null ? ItemType.valueOf(typeName) : ItemType.FILE;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * An item with empty texts, for "no track".
     */
    public static AudioItem empty() {
        // album, artist and year are left null, unlike the three texts set to "".
        AudioItem item = new AudioItem();
        item.uri = "";
        item.title = "";
        item.description = "";
        return item;
    }

    /**
     * Whether both are the same object, or equal items.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a single null never does.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * The last path segment of a uri, without its query or fragment; "" for null.
     */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        String path = uri;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        // Without a slash the whole remaining text is returned; a uri ending in "/" gives "".
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Whether the uri names a file inside the app's assets: no scheme and no absolute path.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !SCHEME.matcher(uri).matches();
    }

    /**
     * Whether the uri is an http or https url.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Whether the track can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Objects.equals lets two null fields compare as equal.
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items get equal hashes.
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }
}
