/*
 * Shows one feed item per page in a swipeable pager, building each page's fragment from a cursor
 * row. It gives the base content activity its layout, pager and adapter, and picks the options
 * menu from the link of the page on screen.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity
{

  // region pager handling
  @Override
  protected final CursorPagerAdapter createAdapter()
  {
    return new ClassicContentAdapter(this,
    getSupportFragmentManager());
  }

  @Override
  protected final int getMenuResId()
  {
    // The refresh-capable menu is chosen only when links open in the app and the current row has a
    // non-empty link; with no cursor or pager yet, link stays empty and the no-refresh menu is
    // used.
    final boolean isWebLinkAvailable;
    String link = "";
    final Cursor cursor = adapter.getCursor();
    if ((cursor != null) && (viewPager != null))
    {
      // Moves the adapter's cursor to the visible page before reading the link from it.
      cursor.moveToPosition(viewPager.getCurrentItem());
      link = cursor.getString(cursor.getColumnIndexOrThrow
      ("link"));
    }

    int menuId = 0;

    if (openLinkInApp && (!link.equals("")))
    {
      menuId = R.menu.rss_content_options_menu;
    } else
    {
      menuId = R.menu.rss_content_options_menu_no_refresh;
    }
    return menuId;
  }

  @Override
  protected final ViewPager getPager()
  {
    return (WebViewPager) findViewById(R
    .id.pager);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "RSS Content";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return new String[0];
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable() {return true;}

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.rss_details_main);
  }

  /**
   * An inner class, so createFragment can read the activity's openLinkInApp.
   */
  public final class ClassicContentAdapter extends CursorPagerAdapter
  {
    public ClassicContentAdapter(Context context, FragmentManager fragmentManager) {
      super(context, fragmentManager);
    }

          @Override
          public final Fragment createFragment(Cursor cursorForFragment)
          {
            final String title = cursorForFragment.getString
                    (cursorForFragment.getColumnIndexOrThrow("title"));

            final String link = cursorForFragment.getString
                    (cursorForFragment.getColumnIndexOrThrow("link"));

            // The body falls back from content to description to summary.
            final String contentText = getContentText(cursorForFragment);

            // Stays empty when pubdate is missing or cannot be parsed; otherwise it holds the time
            // since publication, measured against the clock when the fragment is created.
            String timeText = "";
            final String timeSourceString = cursorForFragment.getString(
                    cursorForFragment.getColumnIndexOrThrow("pubdate"));
            if ((timeSourceString != null) && (!timeSourceString.equals("")))
            {
              Date pubDate = DateUtils.parseDate(timeSourceString);
              Date nowDate = new Date();
              if (pubDate != null) {
                timeText = DateUtils.formatTimeDifference(pubDate, nowDate);
              }
            }
            return RSSContentFragment.newInstance(title, link, contentText, timeText, openLinkInApp);
          }
        }
}
