/*
 * Sets up the list after the base has set the layout: onCreate finds R.id.recycler, picks a grid
 * or linear layout manager, adds fixed spacing after each item and installs the adapter from
 * createAdapter, which swapCursor later feeds.
 */
package com.mivorio.dev130378.app146358;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds the list R.id.recycler, filled by createAdapter() from a cursor given
 * to swapCursor. Layout style 0 is a grid: the orientation's span count (at least getLayoutMinSpans()),
 * where an item takes enough spans to be getLayoutMinSpanSize() dp wide when it matches its natural
 * size (and no more than getLayoutMaxSpanSize() dp if that is set), widened so the items fill a row; otherwise getLayoutColumns()
 * columns of one span. Other styles are a plain list. Items are spaced by getDecorationSize() dp along
 * getDecorationType() (RecyclerView.VERTICAL or HORIZONTAL).
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
    private RecyclerView.Adapter adapter;

    protected abstract int getLayoutStyle();

    protected abstract float getDecorationSize();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getDecorationType();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run setContentView, so the list view exists here.
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(getLayoutStyle() == 0 ? createGridLayout() : new LinearLayoutManager(this));
        // Converts dp to pixels and truncates; e.g. 8 dp at density 2.625 gives 21 px.
        final int space = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
        final boolean vertical = getDecorationType() == RecyclerView.VERTICAL;
        recycler.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // Space goes only after an item, below it in a vertical list or to its right in a
                // horizontal one, and the last item gets it too.
                outRect.set(0, 0, vertical ? 0 : space, vertical ? space : 0);
            }
        });
        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    private GridLayoutManager createGridLayout()
    {
        Configuration config = getResources().getConfiguration();
        // Without natural sizing every item takes one of getLayoutColumns() spans, the default
        // span size.
        if (!getLayoutMatchNaturalSpanSize())
            return new GridLayoutManager(this, getLayoutColumns());
        final int spans = Math.max(getLayoutMinSpans(), config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        float spanWidth = (float) config.screenWidthDp / spans;
        // Spans an item needs to reach the minimum width; e.g. 360 dp over 6 spans gives 60 dp
        // each, and a 150 dp minimum needs ceil(2.5) = 3 spans.
        int itemSpans = (int) Math.ceil(getLayoutMinSpanSize() / spanWidth);
        if (getLayoutMaxSpanSize() > 0)
            itemSpans = Math.min(itemSpans, (int) (getLayoutMaxSpanSize() / spanWidth));
        // Items share a row equally: as many as fit at that width, each taking an equal part of the spans.
        final int spanSize = spans / Math.max(1, spans / Math.max(1, Math.min(spans, itemSpans)));
        GridLayoutManager layout = new GridLayoutManager(this, spans);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                return spanSize;
            }
        });
        return layout;
    }

    /** Shows the rows of cursor in the list; null empties it. */
    public void swapCursor(Cursor cursor)
    {
        ((RssItemAdapter) adapter).swapCursor(cursor);
    }
}
