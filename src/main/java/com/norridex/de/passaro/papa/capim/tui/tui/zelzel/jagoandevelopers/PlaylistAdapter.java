/*
 * Binds each track of a Playlist to a row inflated from the given layout id. Each row shows the
 * title, shows the description only when there is one, and is marked selected when it holds the
 * playlist's current track. Row taps and context-menu requests go back to the two listeners with
 * the row's adapter position. setPlaylist swaps the data and redraws every row, and a null
 * playlist shows as an empty list.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, and passes row taps and context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist replaces it; it may be null, and getItemCount and getItem
	 * then treat the list as empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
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
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
		// the row's layout parameters.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a row without a description takes up no space for it.
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition() is RecyclerView.NO_POSITION (-1) when the row has no position
			// in the current data, and the listener receives that value as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
