package net.mivorio.dev710560.app829175;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for a
 * bundled track, or a URL for a remote file or a live stream. It also serves as the track's id.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, named in the section's track_types array: "asset", "remote" or
     * "live".
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        /**
         * Unknown or missing type names give ASSET.
         */
        public static Source fromType(String type) {
            if ("remote".equals(type)) {
                return REMOTE;
            }
            if ("live".equals(type)) {
                return LIVE;
            }
            return ASSET;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Remote files and live streams are played from their URL.
         */
        public boolean isStream() {
            return this != ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String trackTitle;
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

    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.trackTitle = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.year = in.readString();
        this.source = Source.valueOf(in.readString());
    }

    /**
     * The one item that stands for "no track". It matches no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are the same track, that is, both exist and have the same uri.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    /**
     * True when other is the same playlist entry: same uri, source and title.
     */
    public boolean matches(AudioItem other) {
        return sameTrack(this, other) && this.source == other.source
                && (this.title == null ? other.title == null : this.title.equals(other.title));
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    public boolean isLive() {
        return this.source.isLive();
    }

    public boolean isStream() {
        return this.source.isStream();
    }

    /**
     * Only a remote file can be downloaded to the cache; a bundled track is already on the device
     * and a live stream has no end.
     */
    public boolean isCacheable() {
        return this.source == Source.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.trackTitle);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.year);
        dest.writeString(this.source.name());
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
