/*
 * A RecyclerView adapter over a playlist that can be swapped out. getItemCount and getItem both
 * treat a null playlist as empty, and onBindViewHolder reads each track through getItem, so a
 * position with no track gets blank text and a hidden state icon. Every row is inflated from the
 * one layoutId. Each ViewHolder looks up its three views once and copes with any of them missing
 * from the layout. It registers itself as the row's click and context-menu listener and passes the
 * adapter position to whichever outer listeners are set.
 */
package net.mivorio.dev710560.app829175;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows of the given layout: title, description and, on the current
 * track, its playback state. A tap reports the row's position to the ItemClickListener, and a long
 * press builds the row's context menu through the ItemContextListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int layoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both the row count and the highlighted current track may change with the new playlist.
        // Without this call, rows already on screen would keep showing the old tracks.
        this.notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or no track at that position.
     */
    public AudioItem getItem(int position) {
        // The index is checked before get, so a stale position returns null instead of failing;
        // for example, position 5 on a three-track playlist.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            return this.playlist.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout params.
        return new ViewHolder(this.inflater.inflate(this.layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem audioItem = this.getItem(position);

        // findViewById gives null when the layout has no view with that id, so each view is
        // checked before use.
        if (holder.title != null) {
            holder.title.setText(audioItem != null ? audioItem.title : "");
        }

        if (holder.description != null) {
            holder.description.setText(audioItem != null ? audioItem.description : "");
        }

        if (holder.state != null) {
            // audioItem is non-null only when a playlist is set, so this.playlist cannot be null
            // here. Only the current track shows a state icon.
            if (audioItem != null && position == this.playlist.currentIndex()) {
                int iconId;

                // Preparing shows the same icon as Playing. Every other state falls to the stopped
                // icon.
                switch (this.playlist.playbackState) {
                    case Preparing:
                    case Playing:
                        iconId = R.drawable.ic_track_playing_black_24dp;
                        break;
                    case Paused:
                        iconId = R.drawable.ic_track_paused_black_24dp;
                        break;
                    default:
                        iconId = R.drawable.ic_track_stopped_black_24dp;
                        break;
                }

                holder.state.setImageResource(iconId);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space so rows stay aligned. It also clears an icon
                // left on a recycled holder that last showed the current track.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.item_title);
            this.description = (TextView) itemView.findViewById(R.id.item_description);
            this.state = (ImageView) itemView.findViewById(R.id.item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (PlaylistAdapter.this.clickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is
                // changing, and the listener receives that value unchanged.
                PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (PlaylistAdapter.this.contextListener != null) {
                PlaylistAdapter.this.contextListener.onItemContextMenu(menu, this.getAdapterPosition());
            }
        }
    }
}
