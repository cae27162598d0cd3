package app.ui.select;

import app.player.ui.model.MediaItem;

import java.util.ArrayList;

/**
 * Wraps a media item with selection state. Items built with the one-argument constructor have null
 * children.
 */
public class SelectableItem {

	public MediaItem data;
	public ArrayList<SelectableItem> children;
	public boolean checked = false;
	public boolean highlighted = false; // contains search string
	public int count; // number of checked children
	public int position; // adapter position, set on bind

	public SelectableItem(MediaItem data) {
		this.data = data;
	}
	/**
	 * Kind 3 is also the adapter kind that lists plain tracks.
	 */
	public boolean isTrack() {return data.type == 3;}

	public SelectableItem(MediaItem data, ArrayList<SelectableItem> children) {
		this.data = data;
		this.children = children;
	}

}
