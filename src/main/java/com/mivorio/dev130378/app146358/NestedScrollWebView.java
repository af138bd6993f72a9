/*
 * Makes a WebView a nested-scrolling child by handing every NestedScrollingChild call to one
 * NestedScrollingChildHelper, which finds a cooperating parent when a scroll starts and relays the
 * scroll and fling steps to it until the scroll stops.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling, so a parent such as a collapsing toolbar scrolls with it.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
    /**
     * Holds the enabled flag and the parent found by startNestedScroll; since every method below
     * delegates here, this helper is the view's whole nested-scroll state.
     */
    private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);

    public NestedScrollWebView(final Context context) {
        this(context, null);
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Enabled from the start, because the helper starts no nested scroll while disabled.
        setNestedScrollingEnabled(true);
    }

    @Override public void setNestedScrollingEnabled(boolean enabled) { childHelper.setNestedScrollingEnabled(enabled); }
    @Override public boolean isNestedScrollingEnabled() { return childHelper.isNestedScrollingEnabled(); }
    /**
     * True when an ancestor accepted a scroll along the given axes; only then do the dispatch
     * calls below reach a parent.
     */
    @Override public boolean startNestedScroll(int axes) { return childHelper.startNestedScroll(axes); }
    @Override public void stopNestedScroll() { childHelper.stopNestedScroll(); }
    @Override public boolean hasNestedScrollingParent() { return childHelper.hasNestedScrollingParent(); }
    @Override public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }
    /**
     * Lets the parent take part of dx and dy before the page scrolls; what it took comes back in
     * consumed, and offsetInWindow gets how far the view moved on screen.
     */
    @Override public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }
    @Override public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }
    @Override public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
