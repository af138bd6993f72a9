package com.mivorio.dev130378.app146358;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Fills a list row's views from the cursor row it shows.
 */
public abstract class ItemBindingUtils
{
    /** placeholder stands in for the row's image while it has one; showMedia false hides the image. */
    public abstract void bind(View row, Cursor cursor, boolean showMedia, Drawable placeholder);
}
