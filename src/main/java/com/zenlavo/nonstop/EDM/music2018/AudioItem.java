package com.zenlavo.nonstop.EDM.music2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a Playlist: where it is (an asset name under the playlist's folder, or a URL), its
 * title and description, and its kind. artist, album and year are its tags, where known.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Playlist.TrackType.ASSET);

    final String uri, title, description;
    final Playlist.TrackType type;
    String artist, album, year;

    AudioItem(String uri, String title, String description, Playlist.TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** No track: never the same as a real one. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Playlist.TrackType.ASSET;
    }

    boolean isDownloadable() {
        return type == Playlist.TrackType.FILE;
    }

    /** Its location is a web link, which sharing it passes on. */
    boolean hasLink() {
        return type != Playlist.TrackType.ASSET;
    }

    boolean sameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.sameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Playlist.TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
