/*
 * Binds each index of the held playlist to a row inflated from the given layout. The row shows the
 * item's title, shows its description only when it is non-empty, and is activated when its index
 * equals the playlist's current index. Taps and context-menu creation on a row go to the two
 * listeners, with the row's adapter position at the moment of the event. Replacing the playlist
 * through setPlaylist asks RecyclerView to rebind all rows, and a null playlist gives zero rows.
 */
package com.Dravenix.laylaylayJoker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked; a tap and a long press
 * on a row are handed to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnItemClickListener {
        void onItemClicked(int index);
    }

    /**
     * The listener adds the menu entries itself; the index tells it which track the menu is for.
     */
    public interface OnContextMenuCreateListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it after construction; may be null, which getItem and
     * getItemCount turn into no item and no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuCreateListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty string rather than null is set when the index has no item, so a recycled row
        // never keeps the previous track's title.
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row with no description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // No null check is needed here, because a null playlist makes getItemCount 0 and
        // RecyclerView then binds no rows.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time and not at bind time, so a row that has moved
            // reports its current index; it is RecyclerView.NO_POSITION (-1) for a row already
            // removed from the data.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
