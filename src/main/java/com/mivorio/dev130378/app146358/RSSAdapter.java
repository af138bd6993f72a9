/*
 * Binds feed rows from the inherited cursor. For each position, the cursor is moved and the
 * hosting activity's ItemBindingUtils fills the row. One placeholder shape, sized from the aspect
 * ratio, is shared through its constant state, and every bind gets its own copy of it.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The feed list's adapter: rows from R.layout.rss_item, bound by the activity's ItemBindingUtils.
 * Images take the aspect ratio given as "width:height", e.g. "16:9".
 */
public class RSSAdapter extends RssItemAdapter
{
    private final MivorioRecyclerActivity activity;
    private final boolean showMedia;
    private final ShapeDrawable placeholder = new ShapeDrawable();

    public RSSAdapter(Context context, ItemClickListener clickListener, ItemShareListener shareListener, boolean showMedia,
                      String aspectRatio)
    {
        super(clickListener, shareListener);
        // The context must be a MivorioRecyclerActivity, or this cast throws ClassCastException.
        activity = (MivorioRecyclerActivity) context;
        this.showMedia = showMedia;
        // A ratio without a colon leaves one element, so sides[1] throws
        // ArrayIndexOutOfBoundsException, and a non-numeric side makes parseInt throw
        // NumberFormatException. For "16:9" the intrinsic size is 16 by 9.
        String[] sides = aspectRatio.split(":");
        placeholder.setIntrinsicWidth(Integer.parseInt(sides[0]));
        placeholder.setIntrinsicHeight(Integer.parseInt(sides[1]));
        placeholder.getPaint().setColor(0xFF9E9E9E);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        cursor.moveToPosition(position);
        // newDrawable gives each row a separate drawable from the shared constant state, so rows
        // do not share one drawable's bounds or state.
        activity.getItemBindingUtils().bind(holder.itemView, cursor, showMedia, placeholder.getConstantState().newDrawable());
    }
}
