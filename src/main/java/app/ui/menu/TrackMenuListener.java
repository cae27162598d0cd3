/*
 * Extends the base item menu with track actions: add to playlist, delete, remove from the current
 * playlist, share and file details. Every other menu id is handed to the base handler. Sharing
 * first collects file paths, expanding items not of type 3 into their tracks through the library.
 * It then turns the paths into URIs through FileManager and sends one URI or, in list mode, all of
 * them. isActionAllowed lets type-4 items, registered items and pro licenses through; otherwise it
 * stores the item as pending and asks the host to show an upgrade prompt.
 */
package app.ui.menu;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;

import com.zz.invenio.carmen.R;

import app.fileexplorer.action.FileManager;
import app.player.license.LicenseManager;
import app.player.ui.AppHost;
import app.player.ui.PlaylistBaseActivity;
import app.music.db.DetailsFragment;
import app.music.db.ItemList;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.util.AppConfig;
import app.player.util.Toaster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

public final class TrackMenuListener extends BaseItemMenuListener {

    /**
     * The AppHost is passed where the base expects a PlaylistBaseActivity, so AppHost must be a
     * subtype of it; this form leaves item null.
     */
    public TrackMenuListener(AppHost host, ItemList<MediaItem> items) {
        super(host, items);
    }

    public TrackMenuListener(PlaylistBaseActivity host, MediaItem item) {
        // The single-item form always starts enabled.
        super(host, item, true);
    }

    @Override
    public boolean isActionAllowed(int i) {
        // Type 4 passes without any registry or license check.
        if (this.item.type == 4) {
            return true;
        }
        if (ItemRegistry.getInstance().contains(this.item) || LicenseManager.getInstance().isPro()) {
            return true;
        }
        // The pending item is stored before the prompt is shown, so the app holds the blocked item
        // when the prompt appears.
        this.app.setPendingItem(this.item);
        this.host.showUpgradePrompt();
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // File details is tested first; any id not in the switch below falls through to the base
        // handler at the end.
        if (itemId != R.id.file_details) {
            switch (itemId) {
                case R.id.menu_add_to_playlist:
                    if (this.enabled) {
                        // The single item is wrapped as a one-element Track list, so it must be a
                        // Track.
                        ArrayList<Track> tracks = new ArrayList<>(1);
                        tracks.add((Track) this.item);
                        this.host.showPlaylistPicker(tracks);
                    } else {
                        Toaster.make(this.host, this.host.getLocalizedString(R.string.fs_lm_pcadtnoaeilnugpie_l), 1).show();
                    }
                    return true;
                case R.id.menu_delete:
                    if (isActionAllowed(itemId)) {
                        MediaItem mediaItem = this.item;
                        // Deletion also goes through the host's list-based confirmation, so the
                        // item is wrapped in a one-element list, and only after isActionAllowed
                        // passes.
                        ItemList itemList = new ItemList(1);
                        itemList.add(mediaItem);
                        this.host.confirmAndDeleteTracks(itemList);
                    }
                    return true;
                case R.id.menu_remove_from_playlist:
                    this.host.removeTrackFromPlaylist((Track) this.item, this.app.getCurrentPlaylist());
                    return true;
                case R.id.menu_share:
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.addFlags(268435456);
                    FileManager fileManager = new FileManager();
                    ArrayList<Uri> uris = new ArrayList<>();
                    ArrayList<String> paths = new ArrayList<>();
                    MediaItem current = this.item;
                    // A non-null item means single-item mode; otherwise the selection list is
                    // used. Type-3 items add their own path and others add the paths of their
                    // tracks. For example, one type-3 item plus an item holding 3 tracks yields 4
                    // paths.
                    if (current != null) {
                        if (current.type == 3) {
                            paths.add(current.path);
                        } else {
                            for (Track track : App.instance.library.getTracks(current, null)) {
                                paths.add(track.path);
                            }
                        }
                    } else {
                        ArrayList<MediaItem> selection = this.items;
                        if (selection != null) {
                            Iterator<MediaItem> it = selection.iterator();
                            while (it.hasNext()) {
                                MediaItem next = it.next();
                                if (next.type == 3) {
                                    paths.add(next.path);
                                } else {
                                    Iterator<Track> trackIterator = App.instance.library.getTracks(next, null).iterator();
                                    while (trackIterator.hasNext()) {
                                        paths.add(trackIterator.next().path);
                                    }
                                }
                            }
                        }
                    }
                    Iterator<String> uriStrings = fileManager.getShareUris(paths).iterator();
                    while (uriStrings.hasNext()) {
                        uris.add(Uri.parse(uriStrings.next()));
                    }
                    // Nothing is shared when no URI came back or the first one is null.
                    if (uris.size() > 0 && uris.get(0) != null) {
                        // Single-item mode attaches only the first URI, so an item expanded into
                        // several tracks shares just its first file.
                        if (this.item != null) {
                            AppConfig.getInstance().getClass();
                            intent.setType("audio/*");
                            intent.putExtra("android.intent.extra.STREAM", uris.get(0));
                            Intent chooser = Intent.createChooser(intent, this.host.getLocalizedString(R.string.twasm_rudrhoinden_e_me));
                            chooser.addFlags(268435456);
                            this.host.startActivity(chooser);
                        } else if (this.items != null) {
                            // List mode switches the same intent to the multiple-send action and
                            // attaches the whole URI list.
                            intent.setAction("android.intent.action.SEND_MULTIPLE");
                            AppConfig.getInstance().getClass();
                            intent.setType("audio/*");
                            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                            intent.putExtra("android.intent.extra.STREAM", uris);
                            Intent multiChooser = Intent.createChooser(intent, this.host.getLocalizedString(R.string.twasm_rudrhoinden_e_me));
                            // Every activity that can take the shared intent gets a grant for each URI
                            // before it starts. Without the grant, receivers could not open the
                            // shared content.
                            List<ResolveInfo> activities = App.instance.getPackageManager().queryIntentActivities(intent, 65536);
                            Iterator<ResolveInfo> activityIterator = activities.iterator();
                            while (activityIterator.hasNext()) {
                                String packageName = activityIterator.next().activityInfo.packageName;
                                Iterator<Uri> uriIterator = uris.iterator();
                                while (uriIterator.hasNext()) {
                                    App.instance.grantUriPermission(packageName, uriIterator.next(), 3);
                                }
                            }
                            // The grants above were computed from the inner intent rather than the
                            // chooser, so they target apps that match the audio send action.
                            this.host.startActivity(multiChooser);
                        }
                    }
                    return true;
            }
        } else {
            // The host shows a DetailsFragment for the single item.
            this.host.show(new DetailsFragment(this.host, this.item));
            return true;
        }
        // Ids not handled above, such as edit, rename or tag edit, go to the base handler.
        return super.onMenuItemClick(item);
    }
}
