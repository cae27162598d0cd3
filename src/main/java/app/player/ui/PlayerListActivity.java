/*
 * Abstract list screen that hosts one shared player control view, app.playerView, inside its
 * player_holder layout, and manages the multi-select bar, the search menu and list actions. The
 * player view moves between activities. onCreate and onResume detach it from any old parent, add
 * it here and mark this activity as owner. onPause and onDestroy empty the holder and clear
 * ownership only when this activity is the owner. Subclasses supply layoutId, setupViews and
 * listActions, and track events from the base class update the attached player view.
 */
package app.player.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zz.invenio.carmen.R;

import java.util.ArrayList;

import app.music.db.ItemList;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.ui.menu.ListActions;
import app.ui.menu.MultiSelectClickListener;
import app.player.util.Toaster;
import shared.support.util.common.CommonUtils;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.xziaj.EntityActivity;

public abstract class PlayerListActivity extends PlaylistBaseActivity
{
	/**
	 * Used only when inflating layoutId runs out of memory; 0 means there is no fallback.
	 */
	public int fallbackLayoutId;
	/**
	 * The subclass must assign this before onCreate runs, because it is passed straight to
	 * setContentView.
	 */
	public int layoutId;
	/**
	 * Receives the selection list in updateMultiselect and is set to null when the selection
	 * becomes empty.
	 */
	public MultiSelectClickListener multiselectState;
	public RelativeLayout multiselectView;
	public LinearLayout playerHolder;
	public View selectAllView;
	public SearchView searchView;
	public ListActions listActions;
	public SearchView.OnQueryTextListener queryListener;
	/**
	 * Compared with the owner's instanceId in onPause and onDestroy to decide whether this
	 * activity still owns the player view.
	 */
	public int instanceId;
	
	/**
	 * Removes only the player view when one exists, otherwise clears the whole holder. It then
	 * drops ownership and lets the app finish the player.
	 */
	public void detachPlayer() {
		if (this.playerHolder != null) {
			if (this.app.playerView != null) {
				this.playerHolder.removeView((View)this.app.playerView);
			}
			else {
				this.playerHolder.removeAllViews();
			}
		}
		if (this.app.playerView != null) {
			this.app.playerView.owner = null;
		}
		this.app.finishPlayer();
	}
	
	public void attachPlayer() {
		// initialize runs first and playerView is read only afterwards, so this call may be what
		// creates the view.
		this.app.initialize();
		final PlayerControlView playerView = this.app.playerView;
		if (playerView != null) {
			playerView.owner = this;
		}
		// If the player view is already the holder's first child, it is not removed and added
		// again.
		if (this.playerHolder != null && this.playerHolder.getChildCount() > 0 && this.playerHolder.getChildAt(0) == playerView) {
			return;
		}
		this.playerHolder.removeAllViews();
		// addView throws when the view still has a parent. The handler then empties that parent
		// and adds the view again in finally, so the add is retried even if emptying the parent
		// fails.
		try {
			this.playerHolder.addView((View)playerView);
		}
		catch (Exception ex) {
			final ViewParent parent = playerView.getParent();
			try {
				((ViewGroup)parent).removeAllViews();
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
			}
			finally {
				this.playerHolder.addView((View)playerView);
			}
		}
	}
	
	/**
	 * Writes the localized label followed by the count in brackets; three selected items give the
	 * label plus " (3)". mediaItem is not used.
	 */
	public TextView updateSelectionCount(final MediaItem mediaItem, final ArrayList<MediaItem> list) {
		final TextView textView = (TextView)this.multiselectView.findViewById(R.id.multiselect_items_selected);
		textView.setText((CharSequence)CommonUtils.concat(this.getLocalizedString(R.string.bl_c_tstaietakrt), " (").append(list.size()).append(")").toString());
		return textView;
	}
	
	public void openEntity(final MediaItem item) {
		try {
			final Intent intent = new Intent(this, EntityActivity.class);
			this.app.currentItem = item;
			// The item is passed through app.currentItem rather than the intent, and the result comes
			// back with request code 2.
			this.startActivityForResult(intent, 2);
		}
		catch (Exception ex) {}
	}
	
	@Override
	public void onBackPressed() {
		// If consumeBack handles the press, both onBeforeBack and the default back action are
		// skipped.
		if (this.consumeBack()) {
			return;
		}
		this.onBeforeBack();
		super.onBackPressed();
	}
	
	/**
	 * Hook that runs just before the default back handling; it is empty here.
	 */
	public void onBeforeBack() {
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// When the base class has already finished this activity, no layout is set.
		if (this.finished) {
			return;
		}
		try {
			this.setContentView(this.layoutId);
		}
		catch (OutOfMemoryError outOfMemoryError) {
			// After an OutOfMemoryError, garbage collection is requested and the fallback layout
			// is tried. With fallbackLayoutId 0, no content view is set.
			System.gc();
			if (this.fallbackLayoutId != 0) {
				this.setContentView(this.fallbackLayoutId);
			}
		}
		this.playerHolder = (LinearLayout)this.findViewById(R.id.player_holder);
		final PlayerControlView playerView = this.app.playerView;
		if (playerView != null) {
			// A view can have only one parent, so it is removed from its previous holder before
			// being added here.
			if (playerView.getParent() != null) {
				((ViewGroup)playerView.getParent()).removeAllViews();
			}
			this.playerHolder.addView((View)playerView);
			playerView.owner = this;
		}
		else {
			this.playerHolder.removeAllViews();
		}
		// setupViews runs after the player is placed and before the multi-select views are looked
		// up.
		this.setupViews();
		(this.multiselectView = (RelativeLayout)this.findViewById(R.id.floating_multiselect_control_view)).setBackgroundColor(App.instance.theme.backgroundColor);
		this.selectAllView = this.multiselectView.findViewById(R.id.select_all);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		try {
			this.getMenuInflater().inflate(R.menu.main, menu);
			this.searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
			// queryListener is attached only if it is already set when the menu is built.
			if (this.queryListener != null) {
				this.searchView.setOnQueryTextListener(this.queryListener);
			}
			// Both icons are tinted with the theme text color: search with MULTIPLY and the
			// overflow icon with SRC_IN.
			menu.findItem(R.id.action_search).getIcon().setColorFilter(super.app.theme.textColor, PorterDuff.Mode.MULTIPLY);
			menu.findItem(R.id.action_search).setTitle(this.getLocalizedString(R.string.ilrhece_stta));
			menu.findItem(R.id.action_servmenu).getIcon().setColorFilter(super.app.theme.textColor, PorterDuff.Mode.SRC_IN);
			menu.findItem(R.id.action_servmenu).setTitle(this.getLocalizedString(R.string.oicersosleet_e_thvr));
			final EditText editText = (EditText)this.searchView.findViewById(R.id.search_src_text);
			if (editText != null) {
				editText.setTextColor(super.app.theme.textColor);
				editText.setHintTextColor(super.app.theme.textColor);
			}
			return true;
		}
		catch (Exception ex) {
			// Any failure while building the menu shows a toast and returns false, and the menu is
			// then not displayed.
			Toaster.make(this, "FAILED TO CREATE CONTEXT MENU. It is recommended to restart application", 1).show();
			return false;
		}
	}
	
	@Override
	public void onDestroy() {
		// Ownership is cleared only when this activity's instanceId matches the owner's, so a
		// newer activity that already took the view keeps it.
		if (this.app.playerView != null && this.app.playerView.owner != null && this.app.playerView.owner.instanceId == this.instanceId) {
			this.app.playerView.owner = null;
		}
		if (this.playerHolder != null) {
			this.playerHolder.removeAllViews();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (this.app.playerView != null && this.app.playerView.owner != null && this.app.playerView.owner.instanceId == this.instanceId) {
			this.app.playerView.owner = null;
		}
		if (this.playerHolder != null) {
			this.playerHolder.removeAllViews();
		}
		final View viewById = this.findViewById(R.id.custom_toast);
		if (viewById != null) {
			// Visibility 8 is GONE, so the custom toast view is hidden whenever the activity
			// pauses.
			viewById.setVisibility(8);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With no player view, one is created through attachPlayer only when the service has a
		// current track, and that track is set on it. Otherwise the holder is emptied.
		if (this.app.playerView == null) {
			if (this.app.playerService != null && this.app.playerService.getTrack() != null) {
				this.attachPlayer();
				this.app.playerView.setTrack(this.app.playerService.getTrack());
			}
			else if (this.playerHolder != null) {
				this.playerHolder.removeAllViews();
			}
		}
		else {
			this.app.playerView.owner = this;
			// An existing view is added again only when the holder is empty, which is the state
			// onPause leaves it in.
			if (this.playerHolder != null && this.playerHolder.getChildCount() == 0) {
				if (this.app.playerView.getParent() != null) {
					((ViewGroup)this.app.playerView.getParent()).removeAllViews();
				}
				this.playerHolder.addView((View)this.app.playerView);
			}
		}
	}
	
	@Override
	public void onTracksChanged(final ItemList<MediaItem> list, final ItemList<MediaItem> list2) {
		final PlayerControlView playerView = this.app.playerView;
		if (playerView == null || playerView.currentTrack == null) {
			return;
		}
		// Items of type 3 in the second list whose id equals the current track's id hide the track
		// settings button. The first list is not read.
		for (final MediaItem mediaItem : list2) {
			if (mediaItem.type == 3 && mediaItem.id == playerView.currentTrack.id) {
				playerView.trackSettingsButton.setVisibility(8);
			}
		}
	}
	
	@Override
	public void onTracksUpdated(final MediaItem[] array) {
		// Only the first element is examined, so the array must hold at least one element. Type 3
		// is matched against the track's id and type 2 against its artistId.
		final MediaItem mediaItem = array[0];
		if (mediaItem != null && this.app.playerService != null) {
			final Track track = this.app.playerService.getTrack();
			if (track != null) {
				final int type = mediaItem.type;
				if (type == 3 && mediaItem.id == track.id || type == 2 && mediaItem.id == track.artistId) {
					final PlayerControlView playerView = this.app.playerView;
					if (playerView != null) {
						playerView.setTrack(track);
					}
				}
			}
		}
	}
	
	public abstract void setupViews();
	
	public void updateItemState(final int n, final int n2, final MediaItem mediaItem) {
		// Posts the move to the UI thread, so callers may be on any thread.
		this.runOnUiThread((Runnable)new Runnable() {
			@Override
			public void run() {
				PlayerListActivity.this.listActions.moveItem(n, n2, mediaItem);
			}
		});
	}
	
	/**
	 * An empty list hides and disables the bar and sets multiselectState to null. Otherwise
	 * select-all is shown and the list becomes multiselectState's selection, which requires
	 * multiselectState to be set already.
	 */
	public void updateMultiselect(final MediaItem mediaItem, final ItemList<MediaItem> list, final boolean b) {
		if (list.size() < 1) {
			this.multiselectView.setVisibility(8);
			this.multiselectView.setClickable(false);
			this.multiselectState = null;
			System.gc();
		}
		else {
			this.selectAllView.setVisibility(0);
			this.multiselectState.selection = list;
		}
		// When b is false and one item is given, the add-to-playlist group is shown only for type 3
		// items. Select all gives no item.
		if (!b && mediaItem != null) {
			this.multiselectView.findViewById(R.id.add_to_playlist_multichecked_group).setVisibility((int)((mediaItem.type != 3) ? 8 : 0));
		}
		this.updateSelectionCount(mediaItem, list);
	}
	
	public void resetMultiselect() {
		// Asks listActions to refresh with no item and index -1.
		this.listActions.refreshItem(null, -1, "0.4442");
	}
}
