/*
 * Downloads an RSS document over HTTP and streams it through a pull parser, turning each item
 * element into a row of the items table for the channel named in the intent. Intents are handled
 * one at a time on the IntentService worker thread, and each run broadcasts a start and an end to
 * this app's own package around the work. All items written in one run share one refresh date,
 * which later lets the run delete the channel's items the feed no longer lists and record when the
 * channel was last refreshed.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Fetches the RSS feed at URL into the items of CHANNEL_ID. Sends FEED_STARTING, then FEED_PROCESSED
 * (both with URL) when done, also after a failure, so the list stops its progress.
 */
public class RssService extends IntentService
{
    public static final String FEED_STARTING = "com.mivorio.dev130378.app146358.intent.action.FEED_STARTING";
    public static final String FEED_PROCESSED = "com.mivorio.dev130378.app146358.intent.action.FEED_PROCESSED";
    private static final String TAG = "RssService";

    public RssService()
    {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url = intent.getStringExtra("URL");
        // -1 when the intent carries no channel id; the rows are then written and looked up under
        // channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(FEED_STARTING, url);
        // Every item seen in this refresh gets this date as its last_update.
        String refreshDate = DateUtils.getCurrentDateString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 30 s to connect and 60 s between reads; a timeout surfaces as an IOException and
            // ends the run like any other failure.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                readItems(parser, channelId, refreshDate, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            } finally {
                connection.disconnect();
            }
            // Items still in the feed were just stamped with refreshDate, so only rows left from
            // earlier runs carry an older last_update; the two dates are compared as stored text.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false))
                getContentResolver().delete(DataContract.ItemsTable.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[]{Long.toString(channelId), refreshDate});
            // Reached only when the download and parse succeeded, so a failed run leaves the
            // channel's previous refresh date in place.
            getSharedPreferences("com.mivorio.dev130378.app146358.RssRefreshDates", Context.MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), refreshDate).apply();
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Unable to load " + url, e);
        }
        broadcast(FEED_PROCESSED, url);
    }

    private void readItems(XmlPullParser parser, long channelId, String refreshDate, boolean mediaSupport)
            throws IOException, XmlPullParserException
    {
        ContentValues item = null;
        // Collects the children of each item element into item, which stays null outside an item
        // so that the channel's own title and link tags are ignored.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG && tag.equals("item")) {
                item = new ContentValues();
            } else if (event == XmlPullParser.START_TAG && item != null) {
                if (tag.equals("title") || tag.equals("link") || tag.equals("description")) {
                    // nextText moves the parser onto the element's end tag, so the loop carries on
                    // after the element.
                    item.put(tag, parser.nextText().trim());
                } else if (tag.equals("content:encoded")) {
                    item.put("content", parser.nextText().trim());
                } else if (tag.equals("pubDate")) {
                    String text = parser.nextText().trim();
                    Date date = DateUtils.parseDate(text);
                    // A date that DateUtils can parse is stored in its own format; otherwise the
                    // feed's text is kept unchanged.
                    item.put("pubdate", date == null ? text : DateUtils.formatDate(date));
                } else if (tag.equals("enclosure") && mediaSupport) {
                    // enclosure and media:thumbnail carry their URL as an attribute;
                    // getAttributeValue gives null when url is missing.
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                } else if (tag.equals("media:thumbnail")) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && tag.equals("item") && item != null) {
                saveItem(item, channelId, refreshDate);
                item = null;
            }
        }
    }

    /** Updates the channel's item with the same link, or inserts it. */
    private void saveItem(ContentValues item, long channelId, String refreshDate)
    {
        // A missing link becomes "", so all link-less items of a channel match one another in
        // saveItem and share one row.
        if (!item.containsKey("link"))
            item.put("link", "");
        item.put("channel_id", channelId);
        item.put("last_update", refreshDate);
        ContentResolver resolver = getContentResolver();
        String[] args = {Long.toString(channelId), item.getAsString("link")};
        // Update first and insert only when no row of this channel had the link, so an item read
        // again keeps its _id.
        if (resolver.update(DataContract.ItemsTable.CONTENT_URI, item, "channel_id = ? AND link = ?", args) == 0)
            resolver.insert(DataContract.ItemsTable.CONTENT_URI, item);
    }

    private void broadcast(String action, String url)
    {
        sendBroadcast(new Intent(action).putExtra("URL", url).setPackage(getPackageName()));
    }
}
