/*
 * A Parcelable value for one track that screens and the service pass around. Title, description,
 * uri and type come from the constructor, and album, artist and year are filled in afterwards.
 * Matching uses uri and title only, ignoring the tag fields. writeToParcel and CREATOR must keep
 * the same field order.
 */
package com.mivorio.dev130378.app146358;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a remote file or a file in the app's assets.
 */
public class AudioItem implements Parcelable
{
    /** The track types a station's types array names. */
    public enum TrackType
    {
        STREAM("stream"), FILE("file"), ASSET("asset");

        /**
         * The station spelling, compared exactly by fromName, so "Stream" does not match "stream".
         */
        final String name;

        TrackType(String name)
        {
            this.name = name;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** An unknown name is a remote file. */
        static TrackType fromName(String name)
        {
            for (TrackType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            // A missing or unknown name, including null, plays as a remote file instead of
            // failing.
            return FILE;
        }
    }

    /**
     * One shared instance that AudioService compares by reference in hasCurrentTrack; changing its
     * public fields changes it for every holder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same; a null and a non-null item never are.
        return a == null ? b == null : a.matches(b);
    }

    public boolean matches(AudioItem other)
    {
        // TextUtils.equals treats two nulls as equal, so items whose uri and title are both null
        // match each other.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable()
    {
        return type == TrackType.FILE;
    }

    /** Streams and remote files have a URL worth sharing; assets don't. */
    public boolean isRemote()
    {
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        // Writes the enum's Java name (e.g. "STREAM"), not the station name, because CREATOR reads
        // it back with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            final String title = in.readString();
            final String description = in.readString();
            final String album = in.readString();
            final String artist = in.readString();
            final String year = in.readString();
            // Java evaluates arguments left to right, so the uri is read before the type, keeping
            // the written order.
            final AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
