/*
 * Plain holder filled by StreamInfoTask's parser; its numbers stay 0 and the song title "" until
 * set.
 */
package com.mivorio.dev130378.app146358;

/** A live stream's server status as its SHOUTcast status page gives it. */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 1 while the station's source is on the air, 0 when the station is offline. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Package-private so the parser in this package can set it; other code reads it through
     * getSongTitle.
     */
    String songTitle = "";

    /** The title of the song playing now, "" when the server names none. */
    public String getSongTitle()
    {
        return songTitle;
    }

    /** The one instance that stands for "no stream info"; callers compare with it by identity. */
    public static StreamInfo empty()
    {
        return EMPTY;
    }
}
