/*
 * Holds one track's text fields and its type, and carries them between components as a Parcelable.
 * Items are built through Builder because the constructor is private, and empty() hands out one
 * shared instance. Two items are equal only when all seven fields match, and hashCode covers the
 * same fields.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * FILE: an asset file, its path relative to the playlist's folder; URL: a remote file;
     * STREAM: a live stream.
     */
    public enum Type {
        /**
         * AudioService uses isStream to skip saving and restoring playback progress for STREAM
         * items.
         */
        FILE, URL, STREAM;

        boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Every field is null, including type, so isLocalFile, isDownloadable and hasExtraInfo all
     * return false for it.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    private AudioItem() {
    }

    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type is restored as null. A name that is not a Type constant makes valueOf throw
        // IllegalArgumentException.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    /**
     * The one item with no fields set.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The key under which a url is compared: the url itself, "" for none.
     */
    static String getKey(String url) {
        // Null and "" give the same key, so an item without a url matches one whose url is empty.
        return (url != null) ? url : "";
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // Null matches only null, so isSameItem(null, x) with a non-null x is false.
        return (a != null) ? a.equals(b) : (b == null);
    }

    boolean isLocalFile() {
        return type == Type.FILE;
    }

    boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * Remote items have a url worth sharing.
     */
    boolean hasExtraInfo() {
        return (type == Type.URL) || (type == Type.STREAM);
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
        // Type is compared by identity, which is enough for enum constants.
        return ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, keeping equal items at equal hashes; null elements
        // hash as 0.
        return Arrays.hashCode(new Object[] { url, title, description, artist, album, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly, so a new
        // field has to be added to both.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name so the constructor can restore it with valueOf.
        dest.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
     * Fields left unset stay null. build copies the current values, so later changes to the
     * builder do not affect an item already built.
     */
    static final class Builder {
        String url;
        String title;
        String description;
        String artist;
        String album;
        String year;
        Type type;

        AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }
}
