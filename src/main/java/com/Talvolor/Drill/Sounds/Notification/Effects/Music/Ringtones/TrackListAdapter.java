/*
 * Shows a playlist as rows of a RecyclerView, one TextView title per item, and passes row events
 * back by index. The playlist may be null, which reads as an empty list, and setPlaylist swaps it
 * and redraws every row. Each view holder sets itself as the click and context-menu listener of
 * its row once, when it is created. On each event it reads the row's current adapter position, so
 * the index handed to the listeners follows the data, not the row the view was first bound to.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. A tap reports the row to OnTrackClickListener, and
 * a long press opens the row's context menu, which OnTrackMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	/**
	 * The index comes from getAdapterPosition at tap time, so it can be RecyclerView.NO_POSITION
	 * (-1) for a row that no longer has a position.
	 */
	public interface OnTrackClickListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * Not final, because setPlaylist replaces it; null stands for no list.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is replaced, so nothing is known about which rows changed; without this
		// call the RecyclerView would keep showing the old rows.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		// Gives null while there is no playlist; otherwise the lookup is Playlist's own.
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the count is 0, so onBindViewHolder is never called for any position.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; passing parent still
		// gives the row layout params that suit it.
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// The text is always set, to "" when there is no item, so a reused row never keeps the
		// title of an earlier track.
		holder.title.setText(item != null ? item.title : "");
	}

	/**
	 * An inner class, not static, so that it can reach the adapter's two listeners.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
