/*
 * Shows a Playlist through RecyclerView, inflating the given row layout and forwarding clicks and
 * long-press menus to the two listeners by row position. The playlist can be swapped at any time,
 * and a null playlist shows no rows.
 */
package com.PelriRen.berkah;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title and description, the current track in bold. */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public TrackAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
					Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, which also refreshes which title is bold.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		// Positions are read when the click or long-press happens, not at bind time, so a reused
		// row reports its current track. During a layout change the position can be
		// RecyclerView.NO_POSITION, which is -1.
		holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener((menu, v, info) ->
						menuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		// Only rebinding changes the bold row. After the current index moves, the adapter must be
		// notified for the rows to follow.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
}
