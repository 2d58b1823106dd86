/*
 * Gives a RecyclerView one row per item of the current Playlist, inflating the row layout passed
 * in and filling its title and description views. A null playlist shows no rows, and setPlaylist
 * swaps the list and redraws every row. Each ViewHolder passes taps and context-menu creation to
 * the two listeners, with the row's current adapter position as the index.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list: each track's title and description. A tap and a long press
 * on a row reach the screen through its listeners.
 */
final class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final so that setPlaylist can replace it; null means an empty list.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced with no per-item changes known, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The AudioItem at the index, or null. */
    Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Never reached with a null playlist, since getItemCount then returns 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty or null description takes no space under the
        // title.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View row) {
            // getAdapterPosition gives the row's index in the current data, or
            // RecyclerView.NO_POSITION (-1) if the row was removed before the tap was handled.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
