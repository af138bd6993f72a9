/*
 * Serves the feeds and items tables of one SQLite database through a content provider: every call
 * first maps its URI to a table, then reads or writes through the shared helper, and tells the
 * content resolver's observers of that URI when rows change. A URI ending in a feed id narrows
 * query, update and delete to that one row and replaces any selection the caller passed. Cursors
 * from query are registered on their URI, so the notifyChange calls after inserts, updates and
 * deletes make open lists reload.
 */
package com.mivorio.dev130378.app146358;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite behind DataContract. Inserting a feed returns the row of its link, inserting it first if new;
 * items are listed newest first unless a sort order is given.
 */
public class RssProvider extends ContentProvider
{
    /**
     * Match codes for the three URI shapes; a path not added to MATCHER gives NO_MATCH, which
     * table rejects.
     */
    private static final int FEEDS = 1;
    private static final int FEED_ID = 2;
    private static final int ITEMS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        MATCHER.addURI(DataContract.AUTHORITY, DataContract.FeedsTable.TABLE, FEEDS);
        // The # wildcard matches only digits, so feeds/12 gives FEED_ID while feeds/abc matches
        // nothing and throws in table.
        MATCHER.addURI(DataContract.AUTHORITY, DataContract.FeedsTable.TABLE + "/#", FEED_ID);
        MATCHER.addURI(DataContract.AUTHORITY, DataContract.ItemsTable.TABLE, ITEMS);
    }

    /**
     * Created in onCreate; the database itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper
    {
        Helper(Context context)
        {
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // link is UNIQUE and NOT NULL, which is why insert looks a feed up by its link before
            // adding it.
            db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE NOT NULL,"
                    + " last_update TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER NOT NULL, title TEXT,"
                    + " summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
                    + " thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    @Override
    public boolean onCreate()
    {
        helper = new Helper(getContext());
        return true;
    }

    /**
     * Both feed URI shapes share the feeds table, and any other URI throws
     * IllegalArgumentException out of every provider call that uses this.
     */
    private static String table(Uri uri)
    {
        switch (MATCHER.match(uri))
        {
            case FEEDS:
            case FEED_ID:
                return DataContract.FeedsTable.TABLE;
            case ITEMS:
                return DataContract.ItemsTable.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String table = table(uri);
        // Items asked for without an order come back newest pubdate first, with the higher _id
        // breaking ties between equal dates.
        if (sortOrder == null && table.equals(DataContract.ItemsTable.TABLE))
            sortOrder = "pubdate DESC, _id DESC";
        if (MATCHER.match(uri) == FEED_ID)
        {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (table.equals(DataContract.FeedsTable.TABLE))
        {
            // An existing row with the same link is returned as it stands: the new values are not
            // written and no change is notified.
            Cursor found = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")},
                    null, null, null);
            try
            {
                if (found.moveToFirst())
                    return ContentUris.withAppendedId(DataContract.FeedsTable.CONTENT_URI, found.getLong(0));
            } finally
            {
                found.close();
            }
        }
        long id = db.insert(table, null, values);
        // db.insert returns -1 when SQLite refuses the row, for instance a feed without a link,
        // and the caller then gets null.
        if (id == -1)
            return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        if (MATCHER.match(uri) == FEED_ID)
        {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Observers are told only when a row really changed, so an update or delete that matches
        // nothing causes no reload.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        if (MATCHER.match(uri) == FEED_ID)
        {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
