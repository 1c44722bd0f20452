/*
 * Binds each track of the current Playlist to a row that shows the title, or the file name when
 * the title is empty, and the description, hidden when empty; the current track is bold and
 * activated. The click and context-menu listeners are attached once per view holder. They look up
 * the row's position when the event happens and pass it to the matching callback. setPlaylist
 * swaps the list and redraws every row.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold. A tap plays the row, a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Rows change only after a notify call, so a new list, or a moved current track, shows
        // once one runs.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at event time rather than captured at creation, because the holder is
                // reused for other rows. NO_POSITION means the row is being removed or is not yet
                // laid out, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        // The row's own context menu reaches the activity's onContextItemSelected through the window.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        // Makes the long press reach the context-menu listener set above.
        holder.itemView.setLongClickable(true);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null ? item.title : null;
        // An item with no title shows the file name taken from its uri instead.
        if ((title == null || title.length() == 0) && item != null) {
            title = AudioItem.getFileName(item.uri);
        }
        holder.title.setText(title);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE lets the row shrink when there is no description.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Both the typeface and the activated state are set on every bind, so a recycled row that
        // was current before does not stay marked.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    /**
     * The views of one row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
        }
    }
}
