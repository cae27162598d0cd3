package zby.gpekq.hc.atthrcp.kfjn.ejn.oozox;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.widget.EditText;

import com.zz.invenio.carmen.R;

import java.io.File;

import app.music.db.MusicDatabase;
import app.player.dialog.AlertDialogBuilder;
import app.player.ui.AppHost;
import app.player.ui.PlaylistBaseActivity;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import lib.media.player.shared.common.base.lyrics.LyricsDialog;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor.TagEditorActivity;

/**
 * The item actions the menus load by name: a new image and a new name for an item, the tag
 * editor and the lyrics of a track.
 */
public class aeeiewhtxj395
{
    /** Asks for an image (request 147); the host's onChildResult makes it the item's picture. */
    public void changeEntityImage(final PlaylistBaseActivity host, final MediaItem item) {
        host.app.currentItem = item;
        host.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 147);
    }

    /** The tag editor on the item's file (request 11). */
    public void callTagEditorActivity(final BaseActivity host, final MediaItem item) {
        host.startActivityForResult(new Intent(host, TagEditorActivity.class).putExtra("path", item.path), 11);
    }

    /** The track's lyrics. */
    public void getLyrics(final BaseActivity host, final Track track) {
        LyricsDialog.helper.show(host, track);
    }

    /** Asks for a new name; an empty one changes nothing. */
    public void renameEntity(final PlaylistBaseActivity host, final MediaItem item) {
        final EditText name = new EditText(host);
        name.setText(item.name);
        final AlertDialogBuilder dialog = new AlertDialogBuilder(host);
        dialog.setTitle(host.getLocalizedString(R.string.roumidmr__eetamneenn_dw));
        dialog.setView(name);
        dialog.setPositiveButton(host.getLocalizedString(R.string.otunt_bko), (builder, which) -> {
            builder.dismiss();
            if (rename(host, item, name.getText().toString().trim()) && host instanceof AppHost) {
                host.app.currentItem = item;
                ((AppHost)host).onEntityUpdated(-4, item.type);
            }
        });
        dialog.setNegativeButton(host.getLocalizedString(R.string.nuoe_ctbtalnc), null);
        host.showDialog(dialog);
    }

    /**
     * A playlist is renamed in the app database and in MediaStore, which knows it by its name; a
     * file or folder is renamed on disk, with the MediaStore rows of its tracks. The library is
     * then read again.
     */
    public static boolean rename(final PlaylistBaseActivity host, final MediaItem item, final String name) {
        if (name.isEmpty() || name.equals(item.name)) {
            return false;
        }
        final ContentValues values = new ContentValues();
        if (item.type == 4) {
            final MusicDatabase musicDb = MusicDatabase.getInstance(host);
            values.put(musicDb.nameColumn, name);
            try (SQLiteDatabase db = musicDb.getWritableDatabase()) {
                db.update(musicDb.playlistsTableName, values, musicDb.idenColumn + "=?", new String[]{String.valueOf(item.id)});
            }
            host.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "name=?", new String[]{item.name});
        }
        else {
            if (item.path == null) {
                return false;
            }
            final File from = new File(item.path);
            final String extension = item.type == 3 && from.getName().lastIndexOf('.') > 0 ? from.getName().substring(from.getName().lastIndexOf('.')) : "";
            final File to = new File(from.getParentFile(), name + extension);
            if (to.exists() || !from.renameTo(to)) {
                return false;
            }
            for (final Track track : host.app.library.getTracks(item, null)) {
                final String path = to.getPath() + track.path.substring(from.getPath().length());
                if (ItemRegistry.getInstance().contains(track)) {
                    ItemRegistry.getInstance().find(track.id, path);
                }
                values.put("_data", path);
                if (item.type == 3) {
                    values.put("title", name);
                }
                host.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(track.id)});
            }
            item.path = to.getPath() + (item.path.endsWith("/") ? "/" : "");
        }
        item.name = name;
        item.title = name;
        host.app.library.reload(host);
        return true;
    }
}
