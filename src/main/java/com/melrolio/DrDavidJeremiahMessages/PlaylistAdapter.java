/*
 * Shows a Playlist in a RecyclerView, one row per track, and marks the current track's row. Rows
 * are inflated and bound from whatever playlist the adapter holds, and setPlaylist swaps it and
 * redraws every row. Each TrackHolder is the click and context-menu listener of its own row. It
 * passes the row's adapter position to the two listeners given to the constructor, which decide
 * what a tap or long press does.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row a track of the playlist: title, description and a mark on the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener listener;
    private final OnItemContextMenuListener contextListener;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder, which reads it without a
     * check, is not reached.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener listener,
                    OnItemContextMenuListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and order, so every row is rebound rather than
        // single items.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, null when there is none.
     */
    Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the mark's space, so titles line up whether or not the
        // row is current.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView current;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            current = view.findViewById(R.id.item_current);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows rows that moved after binding.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
