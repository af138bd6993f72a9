/*
 * Tests the RSS screens under Robolectric against a FeedServer on FeedServer.PORT. It covers
 * opening feed 18818 from the home list, refresh throttling and pull to refresh, sharing, the item
 * pager, a drag that moves a NestedScrollView, and up navigation. Services run by hand through
 * runServices, whose count of RssService starts tells how many fetches a step caused. waitFor
 * polls until the list has the expected rows.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RssFeedTest
{
    private FeedServer server;

    @Before
    public void startServer() throws Exception
    {
        // A fixed port, as the share test expects links built from FeedServer.PORT.
        server = FeedServer.start(FeedServer.PORT);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Plays the system's part: runs each RssService start, then delivers the broadcasts. */
    private int runServices()
    {
        int count = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts of any other service are taken off the queue and dropped.
            if (started.getComponent().getClassName().equals(RssService.class.getName())) {
                Robolectric.buildIntentService(RssService.class, started).handleIntent();
                count++;
            }
        }
        // Idled once after all starts, so broadcasts from the handled services are delivered
        // before the count is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    /** Idles the main looper until the background loader has given the view count rows. */
    private static void waitFor(RecyclerView.Adapter<?> adapter, int count) throws InterruptedException
    {
        // Waits at most about 2 s (200 × 10 ms); the assertion then reports the expected and
        // actual counts.
        for (int i = 0; i < 200 && adapter.getItemCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, adapter.getItemCount());
    }

    private Rss18818 openFeedFromHome() throws Exception
    {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // Row 0 of the home list is expected to open Rss18818, whose setup starts one RssService.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(0);
        Rss18818 feed = Robolectric.buildActivity(Rss18818.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(1, runServices());
        return feed;
    }

    private static View row(RecyclerView list, int position)
    {
        // RecyclerView binds rows only in layout, so the list is measured and laid out at 1080 ×
        // 4000; a position that was not laid out has no view holder, and this line then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void feedListShowsItemsThrottlesRefreshAndPullsNewItems() throws Exception
    {
        Rss18818 feed = openFeedFromHome();
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recycler);
        waitFor(list.getAdapter(), 3);
        // The highest-numbered item is listed first.
        assertEquals("18818 item 3", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());

        // The other feed's screen opened meanwhile doesn't turn this one's refresh to its feed.
        Robolectric.buildActivity(Rss18820.class).setup();
        assertEquals(1, runServices());
        server.addItem("18818", "Breaking");
        feed.refreshFeed(false);
        // Refreshing again right after the first load starts no service, because the refresh is
        // throttled.
        assertEquals(0, runServices());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout has no public call that fires its listener, so the private field is
        // read to run the pull to refresh path.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, runServices());
        // The pulled refresh is not throttled and brings a fourth item, which goes on top.
        waitFor(list.getAdapter(), 4);
        assertEquals("Breaking", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        assertFalse(swipe.isRefreshing());

        // Row 1 is now item 3, pushed down by Breaking; its share opens a chooser wrapping the
        // send intent, whose text is the item link followed by a colon and a space.
        row(list, 1).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:" + FeedServer.PORT + "/18818/3.html: ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappedItemOpensPagerOnItAndSwipesToNext() throws Exception
    {
        Rss18818 feed = openFeedFromHome();
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recycler);
        waitFor(list.getAdapter(), 3);
        // Row 1 holds item 2.
        row(list, 1).performClick();

        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Polls until the pager has three pages; it is expected to open on the tapped position 1.
        for (int i = 0; i < 200 && pager.getAdapter().getCount() != 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Feed 18818", detail.getSupportActionBar().getTitle().toString());
        // instantiateItem on a page the pager already holds returns its fragment, which gives
        // access to that page's views.
        View page = ((RSSContentFragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals("18818 item 2", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertFalse(((TextView) page.findViewById(R.id.time)).getText().toString().isEmpty());

        // The next page is the older item 1, as the list is newest first.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        page = ((RSSContentFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        assertEquals("18818 item 1", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void dragOnAnItemsPageScrollsItsNestedScrollingParentAlong()
    {
        NestedScrollView parent = new NestedScrollView(RuntimeEnvironment.getApplication());
        LinearLayout column = new LinearLayout(parent.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        ExtendedWebView page = new ExtendedWebView(parent.getContext());
        // The page and a spacer are 300 px each, so the 600 px column can scroll the 300 px parent
        // by up to 300.
        column.addView(page, new LinearLayout.LayoutParams(100, 300));
        column.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(100, 300));
        parent.addView(column);
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 300);

        // A down at y 200 and then a move to 150 is a 50 px upward drag, and the whole 50 is
        // expected to reach the parent.
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 200, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
        assertEquals(50, parent.getScrollY());
    }

    @Test
    public void upGoesToTheHomeScreen()
    {
        Rss18818 feed = Robolectric.buildActivity(Rss18818.class).setup().get();
        // The home menu item must be handled, start Activity000 and finish the feed.
        assertTrue(shadowOf(feed).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(feed).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(feed.isFinishing());
    }
}
