/*
 * A parcelable value type for one track. The uri and type identify it, while title, description
 * and the tag fields are carried along for display. Type checks decide how the track is played and
 * whether it may be cached. The Parcel format writes seven strings in a fixed order that CREATOR
 * reads back in the same order.
 */
package com.briritra.hanishakir;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset file name relative to the playlist's folder, or the
 * address of a remote file, a live stream or a podcast feed, as its type says.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track the track-types arrays name, written in lower case there. */
    public enum TrackType {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        static TrackType parse(String name) {
            // Trims and upper-cases in Locale.US, so " Live " parses as LIVE regardless of device
            // locale; an unknown name throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its null uri makes isSameAs false in every comparison.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item that is the same track as none, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null, even if b is null too.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is uri plus type, so the same address as REMOTE and as LIVE counts as two
        // different tracks; titles and tags are ignored.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which may be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** Played from a network address. */
    public boolean isStream() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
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
        // The type travels by its enum name, so it must not be null here.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads match the write order: uri,
            // title, description, then type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
