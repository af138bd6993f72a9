/*
 * A nested-scrolling web view that adds a check for whether its content can still scroll left or
 * right.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView
{
    public ExtendedWebView(final Context context) {
    	super(context);
    }
    public ExtendedWebView(final Context context, final AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public final boolean isHorizontallyScrollable(final int direction) {
    	final int offset = computeHorizontalScrollOffset();
    	// Range is how far the content can scroll: a content width of 1000 with a visible extent
    	// of 400 gives 600, and 0 means the content fits.
    	final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // Rightward scrolling stays possible only up to one pixel short of the end, so with
            // range 600 an offset of 599 already reports false.
            return offset < range - 1;
        }
    }
}
