/*
 * Binds a nullable cursor to a RecyclerView and routes taps on its rows to two listeners. The
 * cursor is set through swapCursor, which refreshes the whole list. Each ViewHolder reads the
 * shared cursor field at tap time, moves it to the row, and picks the share or open listener by
 * the tapped view's id.
 */
package com.mivorio.dev130378.app146358;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list of feed items from a cursor. A tap on a row opens its item, a tap on the row's R.id.share
 * view shares it; both listeners get the cursor moved to the row.
 */
public abstract class RssItemAdapter extends RecyclerView.Adapter<RssItemAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void openItem(Cursor cursor, int position);
    }

    public interface ItemShareListener
    {
        void shareItem(Cursor cursor, int position);
    }

    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    protected Cursor cursor;

    protected RssItemAdapter(ItemClickListener clickListener, ItemShareListener shareListener)
    {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            // Every row layout must contain an R.id.share view, because findViewById returns null
            // otherwise and this call throws.
            itemView.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int position = getAdapterPosition();
            // getAdapterPosition gives NO_POSITION (-1) while the list is being rebuilt, so
            // moveToPosition fails then and the tap is dropped.
            if (cursor == null || !cursor.moveToPosition(position))
                return;
            if (view.getId() == R.id.share)
                shareListener.shareItem(cursor, position);
            else
                clickListener.openItem(cursor, position);
        }
    }

    /** Shows the rows of newCursor (null shows none); the old cursor is left to its loader. */
    public void swapCursor(Cursor newCursor)
    {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }
}
