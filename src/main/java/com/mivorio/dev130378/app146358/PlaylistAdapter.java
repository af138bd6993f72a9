/*
 * Adapts a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist
 * directly, and setPlaylist swaps it and redraws every row. Each holder is inflated from the
 * layout id given at construction and gets its tap and long-press listeners once, in
 * onCreateViewHolder. Those listeners report the holder's adapter position at the moment of the
 * event, not the position it was bound at, so a row that has moved still reports its current
 * index. A null playlist shows as an empty list.
 */
package com.mivorio.dev130378.app146358;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout (R.id.title, R.id.description),
 * the current track in bold. A tap reports the row to the click listener; a long press builds the
 * row's context menu through the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        /**
         * Null when the row layout has no R.id.description view, because findViewById returns null
         * for an absent id; onBindViewHolder checks for that before setting the text.
         */
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. Null is allowed and gives zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.activity = activity;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Returns null instead of throwing, both for a null playlist and for any index that
        // isValidIndex rejects, such as a stale position.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while a layout pass is pending, and
                // the value is passed on unchanged; Radio19650.onItemClick ignores negative
                // values.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Unlike getItem, this does not check for a null playlist or a bad index. It relies on
        // getItemCount returning 0 for a null playlist, so RecyclerView only binds positions below
        // size().
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state marks the current track for a state-aware row background, in
        // addition to the bold title.
        holder.itemView.setActivated(current);
        if (holder.description != null)
            holder.description.setText(item.description);
    }
}
