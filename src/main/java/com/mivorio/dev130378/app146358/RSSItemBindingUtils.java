/*
 * Reads one cursor row by column name (title, pubdate, description, thumb) and writes it into the
 * row's views. getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
 * missing from the query, so the query must select all four.
 */
package com.mivorio.dev130378.app146358;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Binds a feed item row: title, time since it was published, its description as plain text and,
 * when the item has a thumbnail, the image area.
 */
public class RSSItemBindingUtils extends ItemBindingUtils
{
    @Override
    public void bind(View row, Cursor cursor, boolean showMedia, Drawable placeholder)
    {
        ((TextView) row.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

        String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // When pubdate is missing or parseDate gives null, the time text is set to empty, not left
        // from a recycled row.
        Date date = pubdate == null ? null : DateUtils.parseDate(pubdate);
        ((TextView) row.findViewById(R.id.time)).setText(date == null ? "" : DateUtils.formatTimeDifference(date, new Date()));

        // Html.fromHtml removes the markup, and trim drops the blank space that block tags leave
        // at either end; a null description gives empty text.
        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        ((TextView) row.findViewById(R.id.description)).setText(description == null ? "" : Html.fromHtml(description).toString().trim());

        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        ImageView image = (ImageView) row.findViewById(R.id.thumb);
        // The placeholder is set even when the image is then hidden, so a recycled row never keeps
        // another item's image.
        image.setImageDrawable(placeholder);
        image.setVisibility(showMedia && thumb != null && !thumb.equals("") ? View.VISIBLE : View.GONE);
    }
}
