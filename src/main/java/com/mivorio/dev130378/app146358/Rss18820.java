/*
 * Shows one RSS feed by filling in the settings RSSActivityBase asks for: title and feed URL from
 * string resources, a four-column vertical grid (five spans in landscape), an RSSAdapter with
 * infinite scroll and a "16:9" setting, and RSSClassicContentActivity for item details. onCreate
 * wires a SwipeRefreshLayout so that pulling calls refreshFeed(true), while the base class's feed
 * callbacks show and hide the spinner.
 */
package com.mivorio.dev130378.app146358;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss18820 extends RSSActivityBase {

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}


	/**
	 * Static and created on first use, so every instance of this activity shares one binding
	 * helper.
	 */
	private static RSSItemBindingUtils itemBindingUtils;
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new RSSItemBindingUtils();
		}
		return itemBindingUtils;
	}

	/**
	 * One reachability checker shared by all instances, used by isParentReachable with the
	 * "material" argument.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * This one flag both enables infinite scroll in the adapter and answers isMediaSupportEnabled.
	 */
	private boolean infiniteScroll = true;

	private SwipeRefreshLayout swipeRefresh;

	int linkMode = RSSActivityBase.OpenMode.INTERNAL_DETAIL;

	@Override
	protected final String getFeedTitle() {
		return getString(R.string.Rss18820_activity_title);
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "RSS";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, not from code.
		String parentNames[] = getResources().getStringArray(R.array.activity_000_classes);
		return parentNames;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		RSSAdapter adapter;
		
		adapter = new RSSAdapter(
				this,
				this,
				this,
				infiniteScroll,
				"16:9"
				);
		
		return adapter;
	}

	@Override
	protected final Intent getUpIntent() {
		// The up intent points back at this same activity class.
		return AppResources.createIntent(this, Rss18820.class);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected final Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	public final int getThemeResId() {
		return R.style.ActivityTheme_Rss18820;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss18820_rss_feed_url);
	}

	@Override
	protected final boolean isMediaSupportEnabled() {
		return infiniteScroll;
	}

	@Override
	protected final void onRefreshFinished() {
		// The layout may lack the refresh view; the null check then makes these callbacks do
		// nothing.
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	protected final void onFeedStarted() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
	}

	@Override
	protected final int getLinkMode() {
		return linkMode;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0f;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected int getDecorationType() {
		return RecyclerView.VERTICAL;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Rss18820_activity_title);

	
		// Must run after super.onCreate, which is where the base class sets the content view that
		// holds swipe_container.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// Passes true to refreshFeed; the spinner is cleared again by
					// onRefreshFinished.
					Rss18820.this.refreshFeed(true);
				}
			});
		}

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The list menu is inflated first, then the base class's result decides whether the menu
		// is shown.
		this.getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
