/*
 * Shows the item list for one feed URL and keeps that feed fresh. On create and on resume it
 * inserts the feed row to learn its channel id and checks whether the last update is more than
 * five minutes old. If it is, it blanks the stored update time, registers a response receiver and
 * starts RssService; when a matching completion broadcast arrives the receiver unregisters itself
 * and stamps last_update. A cursor loader filtered by the channel id fills the list. Item taps go
 * to a detail activity or a browser according to the subclass's link mode, and the refresh menu
 * item shows progress while an update runs.
 */
package com.mivorio.dev130378.app146358;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, RssItemAdapter.ItemClickListener, RssItemAdapter.ItemShareListener {

    /**
     * Non-null exactly while a refresh is outstanding; refreshFeed treats it as the in-progress
     * guard, and unregisterResponseReceiver clears it again.
     */
    private RSSResponseReceiver responseReceiver;
    /**
     * Created and registered in registerStartReceiver and released in onPause; the null check
     * there keeps onCreate followed by onResume from registering it twice.
     */
    private RSSStartReceiver startReceiver;
    /**
     * Set in onCreate. Both receivers match broadcasts against this instance's URL.
     */
    private String feedUrl;
    /**
     * Records that an animation was requested before the menu existed, so onCreateOptionsMenu can
     * replay it once the refresh item is known.
     */
    private boolean refreshing;
    private MenuItem refreshMenuItem;
    /**
     * -1 means not yet resolved; onCreate fills it from AppResources only when it is still -1, and
     * openItem uses it to look up the app name it passes on.
     */
    int themeId = -1;

    /**
     * Set from the feed row's id in refreshFeed; it stays -1 if that row cannot be read, which
     * makes the loader select channel_id = -1.
     */
    private long channelId = -1;

    //Constants
    public static final class OpenMode
    {
        public static final int INTERNAL_DETAIL = 1;
        public static final int IN_APP_BROWSER = 2;
        public static final int EXTERNAL_BROWSER = 3;

        private static final int[] MODES =
                {
                        INTERNAL_DETAIL,
                        IN_APP_BROWSER,
                        EXTERNAL_BROWSER
                };

        /**
         * Returns a copy so callers cannot change the shared MODES array.
         */
        public static int[] values()
        {
            return MODES.clone();
        }

        protected OpenMode()
        {}


    }

    /**
     * Creates and registers a receiver only when none is held, so repeated calls from onCreate and
     * onResume leave a single registration.
     */
    private void registerStartReceiver()
    {
        if (startReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract int getLinkMode();

    /**
     * Ignores negative positions. INTERNAL_DETAIL and IN_APP_BROWSER both open the detail activity
     * and differ only in the OPEN_LINK_IN_APP extra; EXTERNAL_BROWSER hands the link to
     * UrlLauncher and leaves intent null, so the extras block is skipped. A mode outside the three
     * constants does nothing.
     */
    @Override
    public final void openItem(Cursor curs, int itemPosition) {

        if (itemPosition >= 0) {
            // Reads the link from whatever row the cursor currently points at; this method does
            // not move the cursor to itemPosition.
            final String link = curs.getString(curs.getColumnIndexOrThrow("link"));

            Intent intent = null;
            switch (getLinkMode())
            {
                case OpenMode.INTERNAL_DETAIL:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case OpenMode.IN_APP_BROWSER:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case OpenMode.EXTERNAL_BROWSER:
                    try
                    {
                        UrlLauncher.openUrl(this, link);
                    } catch (android.content.ActivityNotFoundException anfe)
                    {
                        // A missing browser shows a short toast instead of letting the exception
                        // escape.
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (intent != null) {
                int resId = getThemeResId();

                // RSSContentActivity.onCreate reads these keys: POSITION becomes the first page
                // shown and CHANNELID selects the items its pager loads.
                intent.putExtra("POSITION", itemPosition);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppResources.getAppName(this, themeId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", resId);

                try
                {
                    // If no activity matches, the exception is swallowed and the tap has no
                    // visible effect.
                    ActivityLauncher.launch(this, intent);
                } catch (android.content.ActivityNotFoundException anfe)
                {
                }
            }
        }

    }

    protected abstract String getFeedUrl();

    /**
     * Runs at most one background refresh at a time: while responseReceiver is set, every call
     * returns at once, forced calls from the menu included. A null or empty feedUrl also does
     * nothing.
     */
    public final void refreshFeed(boolean forceTimeout)
    {
        // Are we waiting for a response?
        if (responseReceiver != null)
        {
            return;
        }

        if ((feedUrl != null) && !feedUrl.equals(""))
        {
            ContentResolver provider = getContentResolver();

            // Insert the feed row in order to obtain its _id value.
            ContentValues feedValues = new ContentValues();
            feedValues.put("title", feedUrl);
            feedValues.put("link", feedUrl);
            // The returned URI carries the row id; channelId is parsed from it below, and the same
            // URI is queried for last_update.
            final Uri feedUri = provider.insert(DataContract.FeedsTable.CONTENT_URI, feedValues);


            // Is it time to update yet?
            String today = DateUtils.getCurrentDateString();
            boolean timeToUpdate = false;

            Cursor curs = provider.query(feedUri, null, null, null, null);
            // If the query gives no row, timeToUpdate stays false and channelId keeps its previous
            // value, so no service is started.
            if ((curs != null) && (curs.moveToFirst()))
            {
                channelId = ContentUris.parseId(feedUri);

                if (!forceTimeout)
                {
                    // Make sure enough time has passed since the update time.
                    String lastUpdate = curs.getString(curs.getColumnIndexOrThrow("last_update"));

                    if ((lastUpdate != null) && !lastUpdate.equals(""))
                    {
                        Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
                        if (lastUpdateDate != null)
                        {
                            Calendar calendar = java.util.Calendar.getInstance();
                            calendar.setTime(lastUpdateDate);
                            // Adds the five-minute throttle window. Example: a last update at
                            // 10:00 becomes 10:05; at 10:03 compareTo is positive and nothing
                            // runs, while at 10:06 it is negative and the feed refreshes.
                            calendar.add(Calendar.MINUTE, 5);
                            lastUpdateDate = calendar.getTime();

                            Date todayDate = DateUtils.parseDate(today);

                            // Starts negative so that if the current date string fails to parse,
                            // the check below still chooses to update.
                            int compResult = -1;
                            if ((lastUpdateDate != null) && (todayDate != null))
                            {
                                compResult = lastUpdateDate.compareTo(todayDate);
                            }

                            if (compResult < 0)
                            {
                                timeToUpdate = true;
                            }
                        }
                        else
                        {
                            // The last update date could not be parsed. Go ahead and update.
                            timeToUpdate = true;
                        }
                    }
                    else
                    {
                        // If there has never been an update go ahead and update.
                        timeToUpdate = true;
                    }
                }
                else
                {
                    // Always update if the forceTimeout flag is set.
                    timeToUpdate = true;
                }

                curs.close();
            }

            if (timeToUpdate)
            {
                // If we get here we have an existing feed record. Make sure the feed has updated.

                if (!forceTimeout)
                {
                    // Forced refreshes skip this hook; it runs only for automatic refreshes.
                    onFeedStarted();
                }

                // Register to receive the broadcast that updating is complete.
                IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Registered before the service starts, so the completion broadcast cannot arrive
                // with no listener; setting the field also arms the in-progress guard at the top.
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                //Clear last update date in feed.
                ContentValues feedLastUpdateValue = new ContentValues();
                // Blanking last_update means that if the refresh never completes, for example
                // because onPause stops the service, the next refreshFeed sees no previous update
                // and tries again instead of waiting out the five minutes.
                feedLastUpdateValue.put("last_update", "");
                provider.update(DataContract.FeedsTable.CONTENT_URI, feedLastUpdateValue, "_id=?", new String[]{channelId + ""});

                // Start the service that loads the feed in the background.
                Intent rssIntent = new Intent(this, RssService.class);
                rssIntent.putExtra("URL", feedUrl);
                rssIntent.putExtra("CHANNEL_ID", channelId);
                rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
                rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                // The receivers react only to broadcasts whose URL extra equals feedUrl, so the
                // URL passed here is what ties the service's replies to this activity.
                startService(rssIntent);

            }
            else
            {
                unregisterResponseReceiver();
            }

        }
    }

    protected abstract boolean isMediaSupportEnabled();

    // region ItemClickListener event handling

    @Override
    public final void shareItem(Cursor curs, int itemPosition) {
        // Sends the item's link as plain text through a chooser; an empty link is sent as an empty
        // string, and any other link is followed by ": ".
        if (itemPosition >= 0) {
            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String link = curs.getString(curs.getColumnIndexOrThrow("link"));
            String shareText = link.equals("") ? link : link + ": ";
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }

    }

    // endregion

    protected abstract String getAnalyticsCategory();

    protected abstract String getFeedTitle();

    protected abstract void onRefreshFinished();

    protected abstract void onFeedStarted();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getFeedTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return getAnalyticsCategory();
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public abstract int getThemeResId();

    /**
     * Only starts the animation, and only for broadcasts that name this activity's feedUrl;
     * broadcasts for other feeds are ignored.
     */
    public class RSSStartReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String responseUrl = intent.getStringExtra("URL");
            if ((responseUrl != null) && (responseUrl.equals(feedUrl))) {
                startRefreshAnimation();
            }
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String responseUrl = intent.getStringExtra("URL");
            final boolean startingProcessing = intent.getBooleanExtra("STARTING", false);
            // A FEED_STARTING action, or a STARTING flag together with a matching URL, means work
            // has begun; any other broadcast whose URL matches is treated as completion.
            if (intent.getAction().equals("com.mivorio.dev130378.app146358.intent.action.FEED_STARTING")
                    || (startingProcessing && (responseUrl != null) && responseUrl.equals(feedUrl))) {
                startRefreshAnimation();
            } else if ((responseUrl != null) && (responseUrl.equals(feedUrl))) {
                // Completion path: stop the animation, drop the receiver so refreshFeed can run
                // again, then stamp last_update with the current date, which the next refreshFeed
                // adds five minutes to.
                stopRefreshAnimation();
                unregisterResponseReceiver();

                //Save the last update date in feed table.
                String today = DateUtils.getCurrentDateString();
                ContentValues values = new ContentValues();
                values.put("last_update", today);
                ContentResolver provider = getContentResolver();
                provider.update(DataContract.FeedsTable.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});
            }
        }
    }

    protected final void unregisterResponseReceiver()
    {
        // Does nothing when no receiver is held; nulling the field reopens refreshFeed for the
        // next refresh.
        if (responseReceiver != null)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    //region Refresh Animation
    protected final void startRefreshAnimation() {
        // With the menu item present, the progress layout replaces it at once and the pending flag
        // is cleared; before the menu exists only the flag is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    protected final void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Runs the subclass hook on every stop, including the one in onPause, even when no refresh
        // was running.
        onRefreshFinished();
        refreshing = false;
    }
    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before the receivers and refreshFeed compare against it.
        feedUrl = getFeedUrl();

        if (themeId == -1)
        {
            themeId = AppResources.getThemeId(this);
        }

        registerStartReceiver();
        // Runs before the loader starts, so channelId is already resolved when onCreateLoader
        // builds its selection.
        refreshFeed(false);

        // The loader starts only for a usable URL; with no URL there is no channel to filter items
        // by.
        if ((feedUrl != null) && (!feedUrl.equals(""))) {
            // Allow activity to finish retrieving data from cursor in background
            getSupportLoaderManager().initLoader(1, null, this);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);
    }

    // region LoaderCallbacks<Cursor> methods
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The selection uses channelId as it stands when the loader is created; a later change to
        // channelId does not alter this query.
        final String projection[] = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        final String selection = "channel_id = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(channelId);

        return new android.support.v4.content.CursorLoader(this,
                DataContract.ItemsTable.CONTENT_URI,
                projection,
                selection,
                selectionArgs, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data)
    {
        Cursor newCursor = (Cursor) data;
        switch(loader.getId())
        {
            // Only loader id 1, the one started in onCreate, feeds the list.
            case 1:
                swapCursor(newCursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader)
    {
        // Drops the cursor so the list no longer reads from data the loader is releasing.
        swapCursor(null);
    }
    // endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the MenuItem of the ActionBar icon
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Replays an animation that was requested before the menu was built.
        if (refreshing)
        {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.refresh) {
            // A forced refresh bypasses the five-minute check but still returns without effect
            // while an earlier refresh is outstanding.
            refreshFeed(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up: both receivers go, the animation stops and the service is
        // stopped, so a refresh interrupted here leaves last_update blank and onResume retries it.
        super.onPause();

        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        stopRefreshAnimation();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        // On the first resume after onCreate, a refresh started there has already set
        // responseReceiver, so no second service starts.
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
