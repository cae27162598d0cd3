/*
 * Drives the multi-select lists, where each row wraps a library item in a SelectableItem: either a
 * single track, or a group of folder, album or artist entries holding track children. setKind or
 * the second constructor fills items. onCreateViewHolder picks a track row or a folder row from
 * the kind, and onBindViewHolder draws the checked, partial or unchecked state. Clicks go through
 * toggleItem, which flips the item (or every child of a group) and mirrors the change into
 * host.selectedTracks, the host's shared set of chosen tracks. animateScale shrinks or restores a
 * row and, when it ends, shows or hides the cancel mark and sets the tag that selectAll reads.
 */
package app.ui.select;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import app.music.db.ItemList;
import app.music.db.MediaSource;
import app.image.ImageLoadQueue;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.ui.track.BackupTrack;

import common.util.Outlines;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import player.image.ImageLoader;
import player.activity.PlayerActivity;
import player.widget.view.ColoredView;

public class SelectAdapter extends RecyclerView.Adapter implements
		View.OnClickListener, View.OnLongClickListener {

	public PlayerActivity host;
	public ArrayList<SelectableItem> items;
	/**
	 * kindCode and emptyIconRes are passed to every image request and stay -1 until a known kind
	 * sets them. kind picks the row type and layout: 3 is a flat track list, and 0, 1 and 2 are
	 * groups.
	 */
	public int kindCode = -1, emptyIconRes = -1, kind;
	/**
	 * Captured from the parent in onCreateViewHolder. onClick, onLongClick and selectAll read it,
	 * so they assume at least one row has been created.
	 */
	public RecyclerView recyclerView;

	/**
	 * Builds its rows from App.instance.library through setKind, which reads host.selectedTracks
	 * and host.searchTerms, so host must be assigned before setKind runs.
	 */
	public SelectAdapter(int kind, PlayerActivity context) {

		host = context;
		setKind(kind);
	}

	/**
	 * Wraps a ready list, such as a group's children, without loading anything. items refers to
	 * the caller's list, so checks made here land on the group's own child objects. Kind 3, which
	 * onLongClick uses, matches no case here and leaves kindCode and emptyIconRes at -1.
	 */
	public SelectAdapter(int kind, ArrayList<SelectableItem> children, PlayerActivity context) {

		host = context;
		this.kind = kind;
		items = children;
		switch (kind) {
			case 0 :
				kindCode = 12;
				emptyIconRes = R.drawable._lmepruabewvi;
				break;
			case 1 :
				kindCode = 14;
				emptyIconRes = R.drawable.wep_rveflioedr;
				break;
			case 2 :
				kindCode = 13;
				emptyIconRes = R.drawable.wep_tvsatireir;
				break;
		}
	}

	@Override public int getItemCount() {

		return items.size();
	}

	/**
	 * Type 0 makes a TrackHolder and type 1 a FolderHolder in onCreateViewHolder, so only kind 3
	 * lists show track rows.
	 */
	@Override public int getItemViewType(int position) {

		if (kind == 3) return 0;
		else return 1;
	}

	public abstract class ItemHolder extends RecyclerView.ViewHolder {

		public View itemView;
		public View frame;
		public TextView upperText, lowerText;
		public ImageView imageView, cancelIcon;

		public ItemHolder(View itemView) {

			super(itemView);
			this.itemView = itemView;
			upperText = (TextView) itemView.findViewById(R.id.upper_text);
			lowerText = (TextView) itemView.findViewById(R.id.lower_text);
			imageView = (ImageView) itemView.findViewById(R.id.imTitle);
			cancelIcon = (ImageView) itemView.findViewById(R.id.cancel_multicheck);
			frame = itemView.findViewById(R.id.scalable_list_item_frame);
		}

		public void bind(SelectableItem item) {
			upperText.setText(item.data.title);
			imageView.setTag(R.id.position_view_marker, item.position);
		}

		public void loadImage(MediaItem data, Uri uri) {

			// Queues a load instead of loading at once. The request carries this adapter's
			// kindCode and emptyIconRes, and takes the item's priority.
			ImageLoadQueue imageLoader = ImageLoader.getQueue();
			ImageLoadQueue.ImageRequest request =
					imageLoader.new ImageRequest(imageView, host, data, emptyIconRes, kindCode, uri);
			// set priority
			request.priority = data.priority;
			imageLoader.requests.add(request);
		}
	}

	public class TrackHolder extends ItemHolder {

		public ColoredView addButton;

		public TrackHolder(View itemView) {

			super(itemView);
			// Track rows hide the format and settings views. The add button is shown at bind time
			// only for rows whose path matched a search term.
			Outlines.setVisibility(itemView, R.id.track_format, View.GONE, R.id._settings, View.GONE);
			addButton = (ColoredView) itemView.findViewById(R.id.add_to_playlist);
			addButton.setBackgroundResource(R.drawable.cdl2ol_uc4dkc_edpni_oa_b);
		}

		@Override public void bind(SelectableItem item) {

			super.bind(item);
			lowerText.setText(((Track) item.data).subtitle);
			// Track rows pass the art Uri from getArtUri(false); folder rows pass null instead.
			loadImage(item.data, ((Track)item.data).getArtUri(false));

			if (item.highlighted) addButton.setVisibility(View.VISIBLE);
			else addButton.setVisibility(View.GONE);
		}
	}

	public class FolderHolder extends ItemHolder {

		public FolderHolder(View itemView) {

			super(itemView);
			itemView.findViewById(R.id._settings).setVisibility(View.GONE);
		}

		@Override public void bind(SelectableItem item) {

			super.bind(item);
			// Shows checked/total only for a partially checked group. For example, 2 of 5 checked
			// gives 2/5 on Android, where File.separator is /. A fully checked group, or one with
			// none checked, shows an empty line.
			if (!item.checked && item.count > 0) lowerText.setText(item.count
					+ File.separator
					+ item.children.size());
			else lowerText.setText("");
			loadImage(item.data, null);
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {

		recyclerView = (RecyclerView) parent;
		View vi = null;
		ItemHolder holder;
		// The finally block wires click and long-click to this adapter whenever a row view was
		// inflated. If inflation throws, the exception still propagates and no holder is returned.
		try {
			if (viewType == 0) {
				vi = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_track_item, parent, false);
				holder = new TrackHolder(vi);
			} else {
				vi = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.container_list_item, parent, false);
				holder = new FolderHolder(vi);
			}
		} finally {
			if (vi != null) {
				vi.setOnClickListener(this);
				vi.setOnLongClickListener(this);
			}
		}
		return holder;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

		ItemHolder holder = (ItemHolder) vh;
		SelectableItem item = items.get(position);
		// Storing the position lets toggleItem later call notifyItemChanged for this row.
		item.position = position;
		holder.bind(items.get(position));
		// Clears any fill-after scale left on a recycled frame, so each state below starts from
		// full size.
		holder.frame.clearAnimation();

		// Checked rows shrink to 0.8 about their centre over 50 ms. When that animation ends, it
		// also sets the multichecked tag that selectAll reads.
		if (item.checked) {

			animateScale(holder.itemView, 50, 1, 0.8f, 1, 0.8f, 0.5f, 0.5f);
			// show cancel mark
			if (holder.cancelIcon != null) {
				holder.cancelIcon.setVisibility(View.VISIBLE);
				holder.cancelIcon.setColorFilter(App.instance.theme.accentColor);
			}
		} else if (item.isTrack() || item.count == 0) { // unchecked track or group with nothing checked
			// A cleared tag marks the row as not shrunk, so selectAll will animate it when
			// checking everything.
			holder.itemView.setTag(R.id.multichecked_view_marker, null);
			// hide cancel marker
			if (holder.cancelIcon != null) holder.cancelIcon.setVisibility(View.GONE);
		} else { // partially selected
			// A group with some but not all children checked is drawn the same way as a checked
			// one.
			animateScale(holder.itemView, 50, 1, 0.8f, 1, 0.8f, 0.5f, 0.5f);
			// show cancel mark
			if (holder.cancelIcon != null) {
				holder.cancelIcon.setVisibility(View.VISIBLE);
				holder.cancelIcon.setColorFilter(App.instance.theme.accentColor);
			}
		}
	}

	@Override public void onClick(View v) {

		// Positions outside 0..size-1, such as -1 while the list is relaying out, are ignored.
		int position = recyclerView.getChildAdapterPosition(v);
		if (position < 0 || position >= items.size()) {
			return;
		}
		SelectableItem item = items.get(position);
		toggleItem(v, item);
	}

	@Override public boolean onLongClick(View v) {

		int position = recyclerView.getChildAdapterPosition(v);
		if (position < 0 || position >= items.size()) {
			return true;
		}
		SelectableItem item = items.get(position);

		// A track toggles the same way as on a click. A group instead opens a SelectionPanel over
		// its own children, using a kind-3 adapter that shares the same child objects. Returning
		// true consumes the long press, so onClick does not also fire.
		if (item.isTrack()) {
			toggleItem(v, items.get(position));
		} else {
			// show the group's tracks in a selection panel
			host.panelContainer.setVisibility(View.VISIBLE);
			host.selectionPanel = new SelectionPanel(host, item,
					new SelectAdapter(3, item.children, host));
			host.panelContainer.addView(host.selectionPanel.root);
		}
		return true;
	}

	/**
	 * Appends one group row per entry of groups to items, which must already exist. Each child
	 * comes from source.getTracks and is cast to BackupTrack. A child is checked when
	 * host.selectedTracks holds it, and highlighted when its path contains any search term.
	 * Example: 5 tracks with 2 selected give count 2 and an unchecked group, while 5 selected
	 * check the group. A group with no tracks has count 0 equal to size 0, so it is marked
	 * checked.
	 */
	public final void loadItems(ItemList<? extends MediaItem> groups, MediaSource source) {

		for (Iterator it = groups.iterator(); it.hasNext(); ) {
			MediaItem item = (MediaItem) it.next();
			ArrayList children = source.getTracks(item, null);
			ArrayList<SelectableItem> childItems = new ArrayList<>();
			int count = 0;
			for (Object o : children) {
				MediaItem child = (BackupTrack) o;
				SelectableItem childItem = new SelectableItem(child);
				if (host.selectedTracks.contains(child)) {
					childItem.checked = true;
					count++;
				}
				if (host.searchTerms != null && !host.searchTerms.isEmpty()) {
					for (String filter : host.searchTerms) {
						if (child.path.contains(filter)) childItem.highlighted = true;
					}
				}
				childItems.add(childItem);
			}
			// create the parent item
			SelectableItem entity2add = new SelectableItem(item, childItems);
			entity2add.count = count;
			if (count == childItems.size()) entity2add.checked = true; // All checked
			this.items.add(entity2add);
		}
	}

	/**
	 * Any checked or partly checked item is cleared entirely; otherwise it is checked entirely. So
	 * a group at 2 of 5 goes to 0 of 5 on one click, not 5 of 5. Groups redraw through
	 * notifyItemChanged at their stored position, while tracks rely on the 300 ms scale, whose end
	 * shows or hides the cancel mark. The host is notified only after host.selectedTracks is
	 * updated.
	 */
	public final void toggleItem(View v, SelectableItem item) {

		if (item.checked || item.count > 0) {
			if (item.isTrack()) {
				item.checked = false;
				host.selectedTracks.remove(item.data);
			} else {
				if (item.children != null) {
					for (SelectableItem subItem : item.children) {
						subItem.checked = false;
						host.selectedTracks.remove(subItem.data);
					}
					item.checked = false;
					item.count = 0;
				}
				notifyItemChanged(item.position);
			}
			// Grows the row back from 0.8 to 1; the end of the animation hides the mark and clears
			// the tag.
			animateScale(v, 300, 0.8f, 1, 0.8f, 1, 0.5f, 0.5f);
		} else { // nothing checked yet - check the item or all its children
			if (item.isTrack()) {
				item.checked = true;
				host.selectedTracks.add((Track) item.data);
			} else {
				if (item.children != null) {
					for (SelectableItem subItem : item.children) {
						subItem.checked = true;
						host.selectedTracks.add((Track) subItem.data);
					}
					item.checked = true;
					item.count = item.children.size();
					notifyItemChanged(item.position);
				}
			}
			animateScale(v, 300, 1, 0.8f, 1, 0.8f, 0.5f, 0.5f);
		}
		host.onSelectionChanged(true, item); // notify the host about the change
		host.selectionControls.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces items with a fresh list before loading, because loadItems appends into items.
	 */
	public void setKind(int kind) {

		this.kind = kind;
		MediaSource allTracksSource = App.instance.library;
		items = new ArrayList<>();

		switch (kind) {
			case 3 :
				// Kind 3 lists every library track flat. The first matching search term highlights
				// a track and ends the search for it.
				for (Iterator it = allTracksSource.tracks.iterator(); it.hasNext(); ) {
					MediaItem track = (MediaItem) it.next();
					SelectableItem childItem = new SelectableItem(track);
					if (host.selectedTracks.contains(track)) childItem.checked = true;
					if (host.searchTerms != null && !host.searchTerms.isEmpty()) {
						for (String filter : host.searchTerms) {
							if (track.path.contains(filter)) {
								childItem.highlighted = true;
								break;
							}
						}
					}
					items.add(childItem);
				}
				kindCode = 10;
				emptyIconRes = R.drawable.erplmiv_cekaws_tral;
				break;
			case 0 :
				loadItems(allTracksSource.folders, allTracksSource);
				kindCode = 12;
				emptyIconRes = R.drawable._lmepruabewvi;
				break;
			case 1 :
				loadItems(allTracksSource.albums, allTracksSource);
				kindCode = 14;
				emptyIconRes = R.drawable.wep_rveflioedr;
				break;
			case 2 :
				loadItems(allTracksSource.artists, allTracksSource);
				kindCode = 13;
				emptyIconRes = R.drawable.wep_tvsatireir;
				break;
		}
	}

	/** view should be itemView - parent of scalable_list_item view frame */
	public final void animateScale(final View view, int d, final float fx, float tx,
	                          final float fy, float ty, float px, float py) {

		// Here fx greater than tx means shrinking. Pivots at 0.5 of the view's own size keep the
		// frame centred, and setFillAfter holds the final scale until onBindViewHolder calls
		// clearAnimation.
		ScaleAnimation scale = new ScaleAnimation(fx, tx, fy, ty,
				Animation.RELATIVE_TO_SELF, px, Animation.RELATIVE_TO_SELF, py);
		scale.setFillAfter(true);
		scale.setDuration(d);
		view.findViewById(R.id.scalable_list_item_frame).startAnimation(scale);

		// shows or hides the cancel mark once scaling ends
		class scaleAnimation implements Animation.AnimationListener {
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				// A shrink ends in the checked look: an accent-coloured cancel mark and a non-null
				// multichecked tag. A grow ends in the unchecked look with the tag cleared.
				if (fx > tx) {
					final ImageView cancelView = (ImageView) view.findViewById(R.id.cancel_multicheck);
					cancelView.setColorFilter(App.instance.theme.accentColor);
					cancelView.setVisibility(View.VISIBLE);
					view.setTag(R.id.multichecked_view_marker, R.id.multichecked_view_marker);
				} else {
					view.setTag(R.id.multichecked_view_marker, null);
					view.findViewById(R.id.cancel_multicheck).setVisibility(View.GONE);
				}
			}
		}
		scale.setAnimationListener(new scaleAnimation());
	}

	public void selectAll(boolean checked) {

		// Starts from an empty host.selectedTracks, so afterwards it holds exactly this adapter's
		// tracks when checking and nothing when unchecking. A group with null children is skipped
		// when checking.
		host.selectedTracks.clear();

		if (checked) {
			for (SelectableItem i : items) {
				if (i.isTrack()) {
					i.checked = true;
					host.selectedTracks.add((Track) i.data);
				} else {
					if (i.children != null) {
						for (SelectableItem s : i.children) {
							s.checked = true;
							host.selectedTracks.add((Track) s.data);
						}
						i.checked = true;
						i.count = i.children.size();
					}
				}
			}
		} else {
			// Deselecting clears every row's mark and count too, so rows bind unchecked.
			for (SelectableItem i : items) {
				i.checked = false;
				i.count = 0;
				if (i.children != null) {
					for (SelectableItem s : i.children) {
						s.checked = false;
					}
				}
			}
		}

		// Only rows currently attached are animated, and the multichecked tag skips rows already
		// in the target state. Off-screen rows take the new state at their next bind.
		for (int i = 0; i < recyclerView.getChildCount();  ++i) {
			View view = recyclerView.getChildAt(i);
			if (checked) {
				if (view.getTag(R.id.multichecked_view_marker) == null)
					animateScale(view, 300, 1, 0.8f, 1, 0.8f, 0.5f, 0.5f);
			} else {
				if (view.getTag(R.id.multichecked_view_marker) != null)
					animateScale(view, 300, 0.8f, 1, 0.8f, 1, 0.5f, 0.5f);
			}
		}
		host.selectionControls.setVisibility(View.VISIBLE);
	}
}
