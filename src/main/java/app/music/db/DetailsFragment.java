/*
 * Builds an alert dialog for one library item, styled by the host activity. It shows the title and
 * path, the file's size in bytes when a path exists, and, for a Track, its artist, album and
 * length in seconds.
 */
package app.music.db;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zz.invenio.carmen.R;

import java.io.File;

import app.player.ui.PlaylistBaseActivity;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;

/**
 * An item's file details: name, path, size and, for a track, its artist, album and length.
 */
public class DetailsFragment extends DialogFragment
{
    private final PlaylistBaseActivity host;
    private final MediaItem item;

    public DetailsFragment(final PlaylistBaseActivity host, final MediaItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final StringBuilder details = new StringBuilder().append(this.item.title).append('\n').append(this.item.path);
        if (this.item.path != null) {
            // File.length() gives 0 for a missing file, so a deleted file reads "0 B" instead of
            // failing.
            details.append('\n').append(new File(this.item.path).length()).append(" B");
        }
        if (this.item instanceof Track) {
            final Track track = (Track)this.item;
            // duration is in milliseconds and integer division drops the rest, so 215900 reads
            // "215 s".
            details.append('\n').append(track.artist).append('\n').append(track.album).append('\n').append(track.duration / 1000).append(" s");
        }
        return new AlertDialog.Builder(this.host).setTitle(this.host.getLocalizedString(R.string.eastn_lmo__irdeenietf_mddulwi))
                .setMessage(details).setPositiveButton(android.R.string.ok, null).create();
    }
}
