/*
 * Routes clicks on the multi-select controls, picked by view id, to the host activity. Each
 * control acts on the selection list given at construction, either directly through host methods
 * or through a track popup menu built on the same list.
 */
package app.ui.menu;

import android.view.View;

import com.zz.invenio.carmen.R;

import app.player.ui.AppHost;
import app.player.ui.PlayerListActivity;
import app.music.db.ItemList;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.ui.popup.EntityPopupMenu;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

public final class MultiSelectClickListener implements View.OnClickListener {

    public ItemList<MediaItem> selection;
    public PlayerListActivity host;

    public MultiSelectClickListener(ItemList<MediaItem> selection, PlayerListActivity queueListActivity) {
        this.selection = selection;
        this.host = queueListActivity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_to_playlist_multichecked_group:
                host.showPlaylistPicker(selection);
                break;
            case R.id.close_multiselect:
                host.listActions.clearSelection();
                break;
            case R.id.convert_multichecked_group:
                host.startAudioConverter(selection);
                // Only conversion clears the selection right after starting; playlist picking and
                // deletion do not clear it here.
                host.listActions.clearSelection();
                break;
            case R.id.delete_multichecked_group:
                host.confirmAndDeleteTracks(selection);
                break;
            case R.id.popupmenu:
                EntityPopupMenu popupMenu = new EntityPopupMenu(host, view);
                popupMenu.inflate(R.menu.multichecked_menu);
                popupMenu.getMenu().findItem(R.id.menu_format_conversion).setTitle(host.getLocalizedString(R.string.ndmrrutw_mtfcd_voaroee_non));
                popupMenu.getMenu().findItem(R.id.menu_share).setTitle(host.getLocalizedString(R.string.twasm_rudrhoinden_e_me));
                // The list constructor is used, so the menu listener has no single item and its
                // share action sends every selected entry.
                popupMenu.setOnMenuItemClickListener(new TrackMenuListener((AppHost) host, selection));
                popupMenu.show(host);
                break;
            case R.id.remove_from_playlist_multichecked_group:
                // Each entry is cast to Track and removed from the playlist the app reports as
                // current, so every selected entry must be a Track.
                for (MediaItem mediaItem : selection) {
                    host.removeTrackFromPlaylist((Track) mediaItem, App.instance.getCurrentPlaylist());
                }
                break;
            case R.id.select_all:
                host.listActions.selectAll();
                break;
        }
    }
}
