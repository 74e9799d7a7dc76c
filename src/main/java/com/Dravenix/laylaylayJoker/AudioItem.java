package com.Dravenix.laylaylayJoker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri, and what kind of place that is) and what is known
 * about it.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from: a file bundled in the app's assets, a file on the device, a file
     * on a server, or a live stream.
     */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The source for a track type of the resource arrays ("asset", "file", "remote",
         * "live"); an unknown type is read as a remote file.
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                // The match ignores case, so "Live" and "LIVE" both give LIVE.
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            // A null or unknown type also gives REMOTE.
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The read order must match writeToParcel field for field.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // The source travels as its name, so source must be non-null before writeToParcel is
        // called.
        source = Source.valueOf(in.readString());
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are not compared. Items that differ only in those
        // count as the same track.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null a or a null b gives false.
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A file on a server can be downloaded into the cache; a live stream, a bundled asset or a
     * file already on the device cannot.
     */
    public boolean canCache() {
        return source == Source.REMOTE && !TextUtils.isEmpty(uri);
    }

    /**
     * Whether the uri names the track for others too, as a server address does; an asset or a
     * device path means nothing elsewhere.
     */
    public boolean isNamed() {
        return (source == Source.REMOTE || source == Source.LIVE) && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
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
        dest.writeString(source.name());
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
}
