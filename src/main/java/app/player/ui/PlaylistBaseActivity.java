/*
 * Base activity that adds playlist management on top of BaseAudioActivity. Each playlist exists
 * twice: as a local MusicDatabase row holding an ordered list of track ids, and as a MediaStore
 * playlist with member rows. Adding and removing a track edit both, then post the playlist on the
 * EventBus. Deletion goes through a confirmation dialog that checks the registry or Pro status and
 * then hands off to DeleteStartListener. The playlist picker lists names in the same order as the
 * library's playlists, so a chosen index maps to both lists. createPlaylist inserts into
 * MediaStore and falls back to a locally derived id.
 */
package app.player.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zz.invenio.carmen.R;

import java.util.ArrayList;
import java.util.Iterator;

import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import helper.SqlHelper;
import app.dropbox.backup.BackupConfig;
import app.player.dialog.AlertDialogBuilder;
import app.player.events.EventBus;
import app.player.license.LicenseManager;
import app.music.db.FileUtils;
import app.music.db.ItemList;
import app.music.db.MediaSource;
import app.music.db.MusicDatabase;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Playlist;
import app.player.ui.model.Track;
import app.player.util.Toaster;

public abstract class PlaylistBaseActivity extends BaseAudioActivity {
    public static final int DEFAULT_INDEX = 0;

    public boolean addAudioToPlaylist(final Track track, final MediaItem playlist) {
        String orderStr;
        boolean found = false;
        MusicDatabase musicDb;
        SQLiteDatabase db;
        Cursor c;
        // The local row is keyed by the playlist id and stores track ids joined by musicDb.comma.
        musicDb = MusicDatabase.getInstance(this.app);
        db = musicDb.getWritableDatabase();
        c = null;
        try {
            c = db.query(musicDb.playlistsTableName, null, musicDb.idenColumn + " = " + playlist.id, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                String songIdList = c.getString(c.getColumnIndex(musicDb.audioColumn));
                long songId = track.id;
                boolean bFound = false;
                String[] songIds = songIdList.split(musicDb.comma);
                int count = songIds.length;

                for (int index = 0; index < count; ++index) {
                    String str = songIds[index];
                    // Empty pieces are skipped. A non-numeric piece makes parseLong throw; the
                    // catch below absorbs it, so the stored list stays unchanged.
                    if (str != null && str.length() > 0 && Long.parseLong(str) == songId) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    // Appends the id with musicDb.comma as the separator, and leaves the separator
                    // out when the stored list equals musicDb.emptyString. For example, a list
                    // holding 3 and 7 plus track 9 becomes 3, 7, 9.
                    orderStr = songIdList + (songIdList.equals(musicDb.emptyString) ? musicDb.emptyString : musicDb.comma) + track.id;
                    musicDb.updatePlaylistSongs(db, playlist.id, orderStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }

            db.close();
        }

        // The second pass checks MediaStore membership. It compares audio_id with the media id
        // derived from the track's file path, not with track.id.
        ContentResolver resolver = this.app.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.id);
        c = null;

        try {
            c = resolver.query(uri, null, null, null, null, null);
            long id;
            if (c != null && c.moveToFirst()) {
                do {
                    id = c.getLong(c.getColumnIndex("audio_id"));
                    if (FileUtils.getMediaId(track.path) == id) {
                        found = true;
                        break;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }

            // The playlist event is posted even when the query throws, and before any member
            // insert below.
            EventBus.getInstance().post(playlist);
        }

        // Only MediaStore membership decides the result: false when the track is already a member,
        // true otherwise, whether or not the local list changed or the insert below succeeded.
        if (!found) {
            String columns = "play_order";
            orderStr = "audio_id";
            String[] cols = new String[]{orderStr, columns};
            Cursor cursor = null;

            try {
                cursor = resolver.query(uri, cols, null, null, null);
                if (cursor != null) {
                    // an empty playlist has no last row to continue the order from
                    int base = cursor.moveToLast() ? cursor.getInt(cursor.getColumnIndex(columns)) + 1 : 1;
                    cursor.close();
                    // The new member is placed after the last row's play_order. For example, a
                    // last order of 4 gives the new row 5.
                    ContentValues values = new ContentValues();
                    values.put(columns, base);
                    values.put(orderStr, FileUtils.getMediaId(track.path));
                    Uri newUri = resolver.insert(uri, values);
                    if (newUri != null) {
                        // Notifying the new member URI lets observers of this playlist's members
                        // reload.
                        resolver.notifyChange(newUri, null);
                    }

                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses only the first item, cast to Track, and the playlist at index which. options must hold
     * the names in playlists order, as showPlaylistPicker builds them.
     */
    public void addAndShowResult(ArrayList<? extends MediaItem> items, ArrayList<Playlist> playlists, ArrayList<String> options, int which, boolean multiselect) {
        Track track = (Track)items.get(0);
        Playlist playlist = (Playlist)playlists.get(which);
        boolean res = this.addAudioToPlaylist(track, playlist);
        if (res) {
            Toaster.make(this, String.format(this.getLocalizedString(R.string.amcsu_aso_slrycdl_l_dli_ietuflketoscaapdgs_ygtd), track.title, (String)options.get(which)), 0).show();
            // The hook fires only when the track was newly added to the MediaStore playlist.
            this.onTrackAdded(playlist, track);
        } else {
            Toaster.make(this, String.format(this.getLocalizedString(R.string.pian__aidl_tyska_lgyiimoaress_lgatdrl_c), track.title, (String)options.get(which)), 0).show();
        }

    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onTrackAdded(MediaItem mediaItem, Track track) {
    }

    public void onItemChosen(MediaItem mediaItem) {
    }

    /**
     * Shows a confirmation dialog whose positive button starts deletion through
     * DeleteStartListener. A null or empty list skips the dialog and only refreshes, through
     * onPlaylistChanged and onTracksChanged with no deleted tracks.
     */
    public void confirmAndDeleteTracks(final ItemList<MediaItem> items) {
        if (items != null && items.size() >= 1) {
            Iterator<MediaItem> iterator = items.iterator();

            while(iterator.hasNext()) {
                MediaItem mediaItem = iterator.next();
                // Every item must be known to ItemRegistry unless the user is Pro. The first item
                // that fails this shows the upgrade prompt and returns without a dialog.
                if (ItemRegistry.getInstance().contains(mediaItem) || LicenseManager.getInstance().isPro()) {
                    continue;
                }

                showUpgradePrompt();
                return;
            }

            // The title and type name come from the first item only, so a mixed list is labelled
            // by its first item's type.
            MediaItem mediaItem = items.getItem(0);
            String title = this.getLocalizedString(R.string.routidmd__eetemleenn_dw) + " " + ItemRegistry.getInstance().getTypeName(this, mediaItem).toLowerCase();
            String message;
            // The plural message takes the count and the type name. The single message takes the
            // item's name and type, and the whole formatted text is lowercased.
            if (items.size() > 1) {
                String name = ItemRegistry.getInstance().getTypeName(this, mediaItem).toLowerCase();
                message = String.format(this.getLocalizedString(R.string.gsa_eia_eide_lcoy_li_wuttevnsocu_monthm_dtioemkgort_), items.size(), name);
            } else {
                message = String.format(this.getLocalizedString(R.string.__t_ogdeevu_iyns_dw_o_aaothemoolrmgt), mediaItem.name, ItemRegistry.getInstance().getTypeName(this, mediaItem)).toLowerCase();
            }

            // One-element array, so the checkbox listener can write into it. DeleteStartListener
            // holds the same array and sees later changes. It stays true when backup is disabled,
            // because no checkbox is shown.
            final boolean[] saveBackupMedia = new boolean[]{true};
            FrameLayout checkboxContainer = null;
            // The checkbox exists only when backup is enabled. It starts checked and sits in a
            // padded wrap-content container that becomes the dialog's custom view.
            if (BackupConfig.backupManager.isEnabled()) {
                checkboxContainer = new FrameLayout(this);
                checkboxContainer.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
                checkboxContainer.setPadding(20, 0, 0, 0);
                CheckBox saveBackupCheckbox = new CheckBox(this);
                saveBackupCheckbox.setText(this.getLocalizedString(R.string.l_megod_dlleegsdum_citoor_af));
                saveBackupCheckbox.setChecked(true);
                saveBackupCheckbox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        saveBackupMedia[0]= isChecked;
                    }
                });
                checkboxContainer.addView(saveBackupCheckbox);
            }

            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            // DeleteStartListener gets the same items and the same flag array that the checkbox
            // writes to.
            builder.setPositiveButton(this.getLocalizedString(R.string.sut_benyot), new DeleteStartListener(this, items, saveBackupMedia));
            builder.setNegativeButton(this.getLocalizedString(R.string.nuoe_ctbtalnc), null);
            if (checkboxContainer != null) {
                builder.setView(checkboxContainer);
            }

            this.showDialog(builder);
        } else {
            this.onPlaylistChanged();
            this.onTracksChanged(items, null);
        }
    }

    @Override
    public void finishWithRedirect(long entityId, int redirectCode) {
        Intent data = new Intent();
        data.putExtra("redirect_id", redirectCode);
        data.putExtra("redirect_ent_id", entityId);
        this.setResult(5820784, data);
        this.finish();
    }

    /**
     * Removes the member from MediaStore by the media id derived from the path, then from the
     * local ordered list, then posts the playlist event. An exception from the MediaStore delete
     * propagates and skips the later steps.
     */
    public void removeTrackFromPlaylist(Track track, MediaItem playlist) {
        ContentResolver resolver = this.app.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.id);
        resolver.delete(uri, "audio_id = " + FileUtils.getMediaId(track.path), null);
        this.removeTrackFromPlaylistOrder(playlist, track);
        EventBus.getInstance().post(playlist);
    }

    /**
     * Rewrites the playlist's local id list without the track's id, using removeIdFromList. A
     * missing row leaves the list unchanged, and errors are printed rather than thrown.
     */
    public void removeTrackFromPlaylistOrder(MediaItem playlist, Track track) {
        MusicDatabase musicDb;
        SQLiteDatabase db;
        Cursor c;
        musicDb = MusicDatabase.getInstance(this);
        db = musicDb.getWritableDatabase();
        c = null;
        try {
            c = db.query(musicDb.playlistsTableName, null, musicDb.idenColumn + "=?", new String[]{String.valueOf(playlist.id)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                String songIdList = c.getString(c.getColumnIndex(musicDb.audioColumn));
                String newIdList = musicDb.removeIdFromList(songIdList, track.id);
                musicDb.updatePlaylistSongs(db, playlist.id, newIdList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }

            db.close();
        }
    }

    /**
     * Shows a list of playlist names for adding items. Names are added in playlists order, so a
     * clicked position indexes both lists. The positive button is handled by InputDialogListener
     * with the same items.
     */
    public void showPlaylistPicker(final ArrayList<? extends MediaItem> items) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService("layout_inflater");
        View layout = inflater.inflate(R.layout.dialog_listview, null);
        builder.setView(layout);
        builder.setTitle(this.getLocalizedString(R.string.wtd_ndd_r_iautaes_lnop_eydmlmtoi));
        ListView listView = (ListView)layout.findViewById(R.id.listView);
        listView.setDescendantFocusability(393216);
        final ItemList<Playlist> playlists = this.app.library.playlists;
        final ArrayList<String> options = new ArrayList();

        int i;
        for(i = 0; i < playlists.size(); ++i) {
            Playlist playlist = (Playlist)playlists.get(i);
            options.add(playlist.name);
        }

        listView.setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_1, options));
        listView.setOnItemClickListener(new PlaylistClickListener(this, items, playlists, options, builder));

        builder.setPositiveButton(getLocalizedString(R.string.ot__tadni__tleaisalgwperyetlecli), new InputDialogListener(this, items, builder));
        builder.setNegativeButton(this.getLocalizedString(R.string.nuoe_ctbtalnc), null);
        this.showDialog(builder);
    }

    /**
     * An empty name posts a toast to the UI thread and returns null. Otherwise the playlist is
     * inserted into MediaStore with its name and timestamps.
     */
    public Playlist createPlaylist(String name) {
        if (name.length() == 0) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseActivity activity = PlaylistBaseActivity.this;
                    int index = PlaylistBaseActivity.DEFAULT_INDEX;
                    Toaster.make(activity, activity.app.getLocalizedString(R.string.pin_dmearengnagw_otami_ly), 1).show();
                }
            });
            return null;
        } else {
            MediaSource mediaSource = this.app.library;
            ContentValues values = SqlHelper.valuesOf("name", name);
            values.put("date_added", System.currentTimeMillis());
            values.put("date_modified", System.currentTimeMillis());
            ContentResolver resolver = this.app.getContentResolver();
            Uri newUri = null;

            try {
                newUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                if (newUri != null) {
                    resolver.notifyChange(newUri, null);
                }
            } catch (Exception e) {
                StringBuilder sb = SqlHelper.newBuilder("uri: ");
                sb.append(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
                sb.append(", newUri: ");
                sb.append(newUri);
                sb.append(", values: ");
                sb.append(values);
                sb.append(", err: ");
                sb.append(e.getMessage());
                sb.toString();
            }

            // New local id = highest existing id + 1. Ids 3, 8, 5 give 9. With no playlists,
            // lastId stays -1 and the first id is 0. The MediaStore playlist's own id, when there
            // is one, comes first.
            long lastId = -1L;
            if (this.app.library.playlists.size() > 0) {
                lastId = mediaSource.playlists.getItem(0).id;
            }

            for (Object playlist1 : mediaSource.playlists) {
                Playlist playlist = (Playlist) playlist1;
                if (playlist.id > lastId) {
                    lastId = playlist.id;
                }
            }

            // parseId reads the trailing numeric segment of the inserted URI. The local fallback
            // is used when the insert threw or returned null.
            Playlist newPlaylist = new Playlist(newUri != null ? ContentUris.parseId(newUri) : lastId + 1L, name);
            // The new playlist gets a MusicDatabase row with a null song list, and is then added
            // to the library's in-memory playlists.
            MusicDatabase.getInstance(this.app).savePlaylistSongs(newPlaylist, null);
            mediaSource.playlists.add(newPlaylist);
            Toaster toast = Toaster.make(this, String.format(this.getLocalizedString(R.string.gsylceltfeaclgsta_pisr_sao__dludmiycsleu), newPlaylist.name), 0);
            toast.show();
            return newPlaylist;
        }
    }
}
