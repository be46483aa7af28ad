package com.cyvolor.ajah43;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows (title and description, the current row activated). A tap reports the
 * row to the RowClickListener, a long press opens the row's context menu through the
 * RowContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

  public interface RowClickListener {
    void onRowClick(int position);
  }

  public interface RowContextMenuListener {
    void onRowContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final RowClickListener clickListener;
  private final RowContextMenuListener contextMenuListener;
  private final int rowLayoutRes;
  private Playlist playlist;
  /** Whether rows get the download cache's entries (groups 11 to 19); only screens with the cache handle them. */
  boolean cacheEntries = true;

  public AudioListAdapter(Context context, RowClickListener clickListener, RowContextMenuListener contextMenuListener,
      Playlist playlist, int rowLayoutRes) {
    super();
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The item shown in that row, null for an invalid row or no playlist. */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        clickListener.onRowClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int row = holder.getAdapterPosition();
        contextMenuListener.onRowContextMenu(menu, row);
        AudioItem item = getItem(row);
        if (item == null) {
          return;
        }
        // The cache entries, item id = row, handled by the screen's onContextItemSelected, which
        // checks its services on selection. Only a remote file can be downloaded; only the
        // current row can be paused or stopped.
        if (!cacheEntries) {
          return;
        }
        if (item.isDownloadable() && !item.type.isLiveStream()) {
          menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, row, 0, R.string.audio_context_menu_download);
          menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, row, 0, R.string.audio_context_menu_play);
        if (item.isDownloadable()) {
          menu.add(15, row, 0, R.string.audio_context_menu_play_cached);
        }
        if (playlist.isCurrentIndex(row)) {
          menu.add(16, row, 0, R.string.audio_context_menu_pause);
          menu.add(17, row, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, row, 0, R.string.audio_context_menu_restart);
        if (item.isDownloadable()) {
          menu.add(19, row, 0, R.string.audio_context_menu_delete_cached);
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : null);
    holder.description.setText(item != null ? item.description : null);
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }

  static final class RowHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;

    RowHolder(View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      description = row.findViewById(R.id.row_description);
    }
  }
}
