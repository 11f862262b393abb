/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's item come from the playlist
 * held in one field, which setPlaylist replaces before redrawing. onBindViewHolder fills the texts
 * and marks the row whose index the playlist reports as current. It also shows a play or pause
 * icon from the player state recorded on the playlist. Each ViewHolder registers itself as its
 * row's click and context-menu listener and passes the adapter position on to the screen's two
 * listeners, which are called without a null check.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: title and description of each track, the current track activated,
 * and on it the play or pause icon of the service's state. A tap and a long press (the row's
 * context menu) go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain title_text, description_text and state_icon,
     * since ViewHolder looks them up by those ids.
     */
    private final int rowLayoutResId;
    /**
     * May be null: getItemCount then gives 0, so no row is ever bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Swaps the list and redraws: callers do not notify after it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null when there is no playlist or no such track. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false leaves adding the row to the RecyclerView, while the parent still
        // supplies its layout params.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is GONE, so it takes no space in the row.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, true or false, so a recycled row never keeps the mark of a track it
        // showed before.
        holder.itemView.setActivated(current);
        AudioService.PlayerState state = playlist.playerState;
        // Preparing also shows the play icon. For example, the current row with state Paused gets
        // the pause icon, and any row that is not current gets no icon whatever the state.
        if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)) {
            holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlayerState.Paused) {
            holder.stateIcon.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_text);
            description = view.findViewById(R.id.description_text);
            stateIcon = view.findViewById(R.id.state_icon);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the row's position at the time of the tap; it is
            // RecyclerView.NO_POSITION (-1) while the row is being removed, and the listener gets
            // it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds the menu items; the position tells it which track the long press was
            // on.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
