/*
 * Makes a WebView a nested scrolling child. onTouchEvent starts a vertical nested scroll on touch
 * down, splits each move between the parent and the page, and stops the scroll on up or cancel.
 * Every NestedScrollingChild method forwards to one NestedScrollingChildHelper bound to this view.
 * The helper holds the parent it found at start, so the dispatch calls only reach a parent between
 * startNestedScroll and stopNestedScroll.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling, so a parent such as a collapsing toolbar scrolls with it.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
    private final NestedScrollingChildHelper childHelper = new NestedScrollingChildHelper(this);
    /**
     * Reused on every move; the helper fills it with what the parent took, and index 1 is the
     * vertical part.
     */
    private final int[] consumed = new int[2];
    /**
     * Raw y of the previous touch event, so each move's delta is measured from the last event, not
     * from the down.
     */
    private int lastY;

    public NestedScrollWebView(final Context context) {
        this(context, null);
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Without this the helper's startNestedScroll finds no parent and the dispatch calls do
        // nothing; the one-argument constructor also comes here.
        setNestedScrollingEnabled(true);
    }

    /**
     * A vertical drag is offered to the nested scrolling parent first; the page scrolls by what is left, and the
     * parent then gets what the page could not scroll. The screen's y is used, as the parent may move this view.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastY 200 and y 150 give dy 50, a scroll of
                // 50 towards larger scrollY.
                int dy = lastY - y;
                lastY = y;
                if (dispatchNestedPreScroll(0, dy, consumed, null)) {
                    dy -= consumed[1];
                }
                final int scrollY = getScrollY();
                final boolean handled = super.onTouchEvent(event);
                final int scrolled = getScrollY() - scrollY;
                // Reports the page's own scroll and passes on the rest: if dy is 30 after the
                // parent's share and the page scrolled 10, the parent gets 20 as unconsumed.
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, null);
                // Returning here means super.onTouchEvent runs once for a move; other actions
                // reach the call at the end.
                return handled;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override public void setNestedScrollingEnabled(boolean enabled) { childHelper.setNestedScrollingEnabled(enabled); }
    @Override public boolean isNestedScrollingEnabled() { return childHelper.isNestedScrollingEnabled(); }
    @Override public boolean startNestedScroll(int axes) { return childHelper.startNestedScroll(axes); }
    @Override public void stopNestedScroll() { childHelper.stopNestedScroll(); }
    @Override public boolean hasNestedScrollingParent() { return childHelper.hasNestedScrollingParent(); }
    @Override public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }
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
