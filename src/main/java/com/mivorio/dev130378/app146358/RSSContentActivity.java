/*
 * Pages through the items of one channel, opened from the feed list with extras giving the
 * channel, start position, title and display options. onCreate reads those extras, builds the
 * pager and adapter from subclass hooks, and starts a cursor loader. Each load replaces the
 * adapter's cursor and returns the pager to the start position. The options menu adds a share
 * action that sends the current page's title and link.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity
        extends MivorioActivity
        implements
        LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener
{

  private Intent upIntent;

  // region pager members

  protected ViewPager viewPager;
  /**
   * Created in onCreate through createAdapter; the loader callbacks and the share handler read its
   * cursor.
   */
  protected CursorPagerAdapter adapter;
  private boolean suppressAdmob;
  private boolean suppressAds;

  // endregion

  // Fields initialized via Bundle Extras
  int initialPosition = -1;
  /**
   * Comes from CHANNELID; it is -1 when that extra is absent and stays 0 when there are no extras
   * at all.
   */
  private long channelId = 0;
  /**
   * onLoadFinished shows this page; it is 0 when POSITION is missing from the extras.
   */
  private int position = -1;
  String activityTitle = "";
  boolean openLinkInApp = false;
  /**
   * When true, onCreateLoader narrows the items by a refresh date kept in shared preferences.
   */
  private boolean onlyShowItemsInFeed = false;


  protected abstract CursorPagerAdapter createAdapter();

  // region needed stubs
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
  }

  @Override
  public final void onPageSelected(int position)
  {
  }

  @Override
  public final void onPageScrollStateChanged(int state) {}

  // endregion

  protected abstract int getMenuResId();

  protected abstract ViewPager getPager();

  /**
   * Returns the first non-empty value among content, description and summary; a null summary
   * becomes "", so the result is never null.
   */
  protected static String getContentText(Cursor cursor)
  {
    String contentText = cursor.getString(
            cursor.getColumnIndexOrThrow("content"));
    if ((contentText == null) || contentText.equals(""))
    {
      contentText = cursor.getString(
              cursor.getColumnIndexOrThrow("description"));
    }

    if ((contentText == null) || contentText.equals(""))
    {
      contentText = cursor.getString(
              cursor.getColumnIndexOrThrow("summary"));
      if ((contentText == null))
      {
        contentText = "";
      }
    }

    return contentText;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return activityTitle;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onClick(View view) {}

  @Override
  public void onCreate(Bundle savedInstance)
  {
    super.onCreate(savedInstance);

    final Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      position = bundle.getInt("POSITION", 0);
      channelId = bundle.getLong("CHANNELID", -1);
      activityTitle = bundle.getString("FEED_LIST_ACTIVITY_TITLE");
      openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
      suppressAdmob = bundle.getBoolean("SUPPRESS_ADMOB", false);
      suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
      upIntent = bundle.getParcelable("UP_INTENT");
      onlyShowItemsInFeed = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
    }

    // Covers a bundle without the title key, for which getString gives null.
    if (activityTitle == null)
    {
      activityTitle = "";
    }

    setToolbarTitle(activityTitle);

    viewPager = getPager();
    // Keeps two pages on each side of the current one alive while swiping.
    viewPager.setOffscreenPageLimit(2);
    adapter = createAdapter();
    viewPager.setAdapter(adapter);

    viewPager.setOnPageChangeListener(this);

    // Id 1 is the only id onLoadFinished acts on.
    getSupportLoaderManager().initLoader(1, null, (LoaderManager.LoaderCallbacks) this);

    // Ads load here and again in onDelayedAdLoad, and both are skipped when SUPPRESS_ADS is set.
    if (!suppressAds)
    {
      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT, suppressAdmob);
    }
  }

  // region LoaderCallbacks<Cursor> methods

  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle)
  {
    //create the items in pages based off the channel ID the user chooses
    final String[] projection = { "_id", "title", "summary",
            "description", "content", "link",
            "media_link", "pubdate", "_data",
            "thumb" };

    String selection = "channel_id = ?";
    String channelIdString = Long.toString(channelId);
    String[] selectionArgs = new String[] {channelIdString};

    // Example: for channel 7 with a date stored under key "7", the query becomes channel_id = ?
    // AND last_update >= ? with arguments 7 and that date; with no stored date the whole channel
    // is shown.
    if (onlyShowItemsInFeed)
    {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146358.RssRefreshDates", Context.MODE_PRIVATE);
      String lastRefreshDate = null;
      if (prefs != null)
      {
        lastRefreshDate = prefs.getString(channelIdString, null);
      }

      if (lastRefreshDate != null)
      {
        selection += " AND last_update >= ?";
        selectionArgs = new String[] {channelIdString, lastRefreshDate};
      }
    }

    // allow activity to finish retrieving data from cursor in background
    return new android.support.v4.content.CursorLoader(this,
            DataContract.ItemsTable.CONTENT_URI,
            projection,
            selection,
            selectionArgs, null);
  }

  @Override
  public void onLoadFinished(android.support.v4.content.Loader loader, Object data)
  {
    final Cursor newCursor = (Cursor) data;
    switch (loader.getId())
    {
      case 1:
        if (adapter != null)
        {
          adapter.changeCursor(newCursor);
        }

        if (viewPager != null)
        {
          // Runs on every load, so each new cursor brings the pager back to the page it was opened
          // on, without animation.
          viewPager.setCurrentItem(position, false);
        }
        break;
    }
  }

  @Override
  public void onLoaderReset(android.support.v4.content.Loader loader)
  {
    adapter.changeCursor(null);
  }
  // endregion

  @Override
  public boolean onCreateOptionsMenu(Menu menuObject)
  {
    // The subclass chooses the menu resource; the share item is appended after inflation.
    getMenuInflater().inflate(getMenuResId(), menuObject);

    MenuItem item = menuObject.add(0, R.id.share, 0, R.string.options_menu_share);
    if (item != null)
    {
      item.setShowAsAction(2);

      if (item != null) {
        item.setShowAsAction(2);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menuObject);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    if (!suppressAds) {
      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT, suppressAdmob);
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    final int itemId = menuItem.getItemId();

    switch (itemId)
    {
      // Up launches the intent supplied by the list activity; without one, the event falls through
      // to the superclass.
      case android.R.id.home:
        if (upIntent != null)
        {
          ActivityLauncher.launch(this, upIntent);
          return true;
        }
        break;

      case R.id.share:
        Intent shareIntent = null;
        // This local position is the page on screen, not the start page held in the field of the
        // same name.
        int position = viewPager.getCurrentItem();
        final Cursor cursor = adapter.getCursor();
        if ((position >= 0) && (cursor != null) && (cursor.getCount() > 0))
        {
          cursor.moveToPosition(position);

          String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
          String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          // Example: the title "News" gives "News: " followed by the link; a null or empty title
          // leaves only the link.
          String shareText = ((title == null) || title.equals("")) ? "" : title + ": ";
          shareText += link;

          shareIntent = new Intent(android.content.Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        }

        if (shareIntent != null)
        {
          startActivity(shareIntent);
        }
        // Consumes the event even when there was no row to share.
        return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }
}
