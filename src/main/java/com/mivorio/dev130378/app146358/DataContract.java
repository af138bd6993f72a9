package com.mivorio.dev130378.app146358;

import android.net.Uri;

/**
 * The feed store served by RssProvider: feeds (one row per feed link) and their items.
 */
public final class DataContract
{
    public static final String AUTHORITY = "com.mivorio.dev130378.app146358.feeds";

    /** Columns: _id, title, link (unique), last_update (a DateUtils date string or ""). */
    public static final class FeedsTable
    {
        public static final String TABLE = "feeds";
        /**
         * Built once when the class loads, from AUTHORITY, so changing the authority changes both
         * URIs.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    /**
     * Columns: _id, channel_id (the feed's _id), title, summary, description, content, link, media_link,
     * pubdate (a DateUtils date string), _data, thumb, last_update (the refresh that last saw the item).
     */
    public static final class ItemsTable
    {
        public static final String TABLE = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
