/*
 * Shows a Playlist in a RecyclerView. Each row takes its title, description and activated state
 * from the playlist held here, and its state icon from the playlist's player state. Each RowHolder
 * sends taps and context-menu requests out through the two listener interfaces, with the row's
 * position. setPlaylist swaps the playlist and redraws every row; while the playlist is null the
 * list shows no rows. Rows are inflated from the layout id given to the constructor, which must
 * hold views with the ids row_title, row_description and row_state.
 */
package com.belnovik.ncstrapmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, with the current track activated and marked by
 * the player's state. A tap selects a track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemListener {
        void onItemSelected(int position);
    }

    public interface ContextListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemListener itemListener;
    private final ContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null, and can be replaced through setPlaylist; getItem and getItemCount check for
     * null before using it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemListener itemListener, ContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every visible row is rebound, because the new playlist may differ in length, order and
        // current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so that the row gets its layout parameters, and false leaves
        // attaching the row to RecyclerView.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE rather than left blank, so it takes up no
        // room in the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // An icon of 0 clears the image: rows that are not current, and the current row while the
        // player is stopped, show no state icon. For the current row, Paused shows the pause icon
        // and any other state but Stopped shows the play icon.
        int stateIcon = 0;
        if (current && playlist.playerState == AudioService.State.Paused) {
            stateIcon = R.drawable.ic_pause;
        } else if (current && playlist.playerState != AudioService.State.Stopped) {
            stateIcon = R.drawable.ic_play;
        }
        holder.state.setImageResource(stateIcon);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the tap happens, so it reflects the adapter's
                    // position at that time rather than the one the row was bound with.
                    itemListener.onItemSelected(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    contextListener.onCreateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
