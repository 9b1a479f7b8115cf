/*
 * Feeds a RecyclerView from a Playlist. getItemCount and onBindViewHolder read the playlist field,
 * and setPlaylist swaps that playlist and redraws every row. Each Row is inflated from the
 * screen's rowLayout and passes taps and context-menu requests, with its adapter position, to the
 * two listeners given to the constructor. A row's look is worked out afresh on each bind from the
 * playlist's current index and playbackState, so the adapter must be notified after either changes
 * before the rows update.
 */
package com.briritra.hanishakir;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one row per track, in the screen's row layout: the title, and on the current
 * track whether it plays or is paused. A tap plays the row; a long press opens its context menu,
 * which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row. It must contain a TextView row_title and an
     * ImageView row_state, which Row looks up and casts.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list may differ in both size and content, so every row is rebound, not just a
        // range.
        notifyDataSetChanged();
    }

    /** The track at a position; null for one the adapter does not show. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows zero rows, so onBindViewHolder is never called while the playlist
        // is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new Row(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        // A row counts as current only while playback is not Stopped, so after a stop no row is
        // highlighted.
        boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
        // Rows are recycled, so both the activated state and the icon visibility are set on every
        // bind; otherwise a row would keep the look of the track it showed before.
        row.itemView.setActivated(current);
        row.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Sets level 1 while paused and 0 otherwise, so the row_state drawable can choose its
        // image by level. The level is set even when the icon is hidden.
        row.state.setImageLevel(playlist.playbackState == AudioService.PlaybackState.Paused ? 1 : 0);
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
