/*
 * Binds the rows of a RecyclerView to the tracks of a Playlist that may be swapped or absent,
 * reading title, description and the current index at bind time. Row taps and long presses become
 * adapter positions and go to the two listener interfaces, either of which may be null.
 */
package com.sydario.qoriinter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track of the playlist: its title and description, the current track in bold. A tap
 * plays the track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {
	public interface OnTrackClickListener {
		void onPlaylistItemClick(int index);
	}

	public interface OnTrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * Null gives an empty list: no rows, and getItem returns null.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is rebound, since the new playlist may differ in every row and in its
		// current track.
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
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;

		holder.titleView.setText(item.title);
		// The typeface is set on every bind because rows are reused; a row that was bold for the
		// former current track would otherwise stay bold.
		holder.titleView.setTypeface(null,
				playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

		boolean hasDescription = item.description != null && item.description.length() > 0;
		// The text is cleared as well as hidden, so a reused row never keeps an older track's
		// description; GONE also removes its space.
		holder.descriptionView.setText(hasDescription ? item.description : "");
		holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.item_title);
			descriptionView = (TextView) itemView.findViewById(R.id.item_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed or before layout, and that value reaches the listener as it is.
			if (clickListener != null)
				clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null)
				contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
