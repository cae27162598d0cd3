/*
 * Lists library tracks using one track layout for both layout arguments and the kind 3, and reads
 * its items from the catalog shared through ContainerAdapter.
 */
package app.ui.adapter;

import android.util.SparseIntArray;

import com.zz.invenio.carmen.R;

import app.player.ui.AppHost;
import app.music.db.ItemList;
import app.player.ui.track.BackupTrack;
import app.player.ui.model.MediaItem;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

public class TrackAdapter extends BaseTrackAdapter<BackupTrack> {
    public TrackAdapter(AppHost host, SparseIntArray lastPositions) {
        super(R.layout.list_track_item, R.layout.list_track_item,
            host, App.instance.library.tracks, 3, lastPositions);
        tag = TrackAdapter.class.getSimpleName();
        pageKind = 3;
    }

    @Override
    public ItemList<? extends MediaItem> loadItems() {
        // The list is stored in dataSource before it is returned, so the field and the return
        // value are the same list.
        return dataSource = ContainerAdapter.catalog.tracks;
    }
}
