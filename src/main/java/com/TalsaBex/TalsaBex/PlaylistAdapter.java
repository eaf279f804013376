/*
 * Reads items, the current index and playerState straight from the shared Playlist at bind time,
 * so callers that change them must call setPlaylist or a notify method to redraw. Taps and long
 * presses are forwarded, with the holder's adapter position, to the two listeners given at
 * construction.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description, and on the current track a mark with its
 * play state. A tap selects the track; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface PlaylistItemListener {
		void onTrackSelected(int position);
	}

	/** Adds the row's entries to its context menu; group = action, item id = position. */
	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final PlaylistItemListener itemListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.itemListener = itemListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Replaces the whole data set and redraws every row; null shows an empty list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at the position, or null. */
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Only reached for positions below getItemCount, which is 0 for a null playlist, so
		// playlist and item are non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// An empty or null description hides the subtitle, so the row shows only the title.
		boolean hasDescription = (item.description != null) && (item.description.length() > 0);
		holder.subtitle.setText(hasDescription ? item.description : "");
		holder.subtitle.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		// The current track is marked; its icon tells playing from paused
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		AudioService.PlayerState state = playlist.playerState;
		// Paused shows the pause icon, any state other than Paused or Stopped shows the play icon,
		// and Stopped hides it, as does every row that is not current.
		if (current && (state == AudioService.PlayerState.Paused)) {
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
			holder.state.setVisibility(View.VISIBLE);
		} else if (current && (state != AudioService.PlayerState.Stopped)) {
			holder.state.setImageResource(android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView subtitle;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			subtitle = (TextView) row.findViewById(R.id.row_subtitle);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION while the list is changing, so
			// listeners may receive -1.
			itemListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Has the same position caveat as onClick; the creator fills the menu for that row.
			menuCreator.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
