/*
 * Adds ExtendedWebView to the scroll check ViewPager makes before taking a drag for itself.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that lets a page's ExtendedWebView scroll sideways before a swipe turns the page.
 */
public class WebViewPager extends ViewPager
{
    public WebViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean checkView, int dx, int x, int y)
    {
        // The web view is asked with the delta negated, as the base canScroll does for plain
        // views; true leaves the drag to the web view instead of turning the page.
        if (view instanceof ExtendedWebView)
            return ((ExtendedWebView) view).isHorizontallyScrollable(-dx);
        return super.canScroll(view, checkView, dx, x, y);
    }
}
