package zby.gpekq.hc.atthrcp.kfjn.ejn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.dropbox.backup.BackupConfig;
import app.music.db.FileUtils;
import app.music.db.MusicDatabase;
import app.player.ui.model.Track;
import app.player.ui.track.BackupTrack;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;

/**
 * Keeps the app database in step with file changes made elsewhere. The other parts find it and
 * its methods by name, so the names stay as they are.
 */
public class riietemkfv357
{
    /** A song opened elsewhere (the file browser) plays in the app's player, which shows it. */
    public void callMusicPlayerActivity(final BaseActivity activity, final String source, final Uri uri) {
        final String path = FileUtils.getPath(uri);
        Track track = App.instance.library.getTrack(path);
        if (track == null) {
            track = new Track();
            track.type = 3;
            track.id = -1;
            track.path = path;
            track.name = FileUtils.getFileName(path, null);
            track.title = track.name;
        }
        App.instance.playerService.playTrack(0, track);
        activity.startActivity(new Intent(activity, PagerHostActivity.class));
    }

    /** A newly saved recording joins the library. */
    public void insertTrack(final BackupTrack track) {
        App.instance.library.tracks.add(track);
    }

    /** A copied file: each download row that holds the old path holds the new one too. */
    public void addNewPathToDownloadedTable(final Context context, final String oldPath, final String newPath, final BackupTrack copy) {
        this.updateDownloadTables(context, "uri || '+++' || ?", newPath, oldPath);
    }

    /** A deleted file: its download links and its backup row go. */
    public void deleteTrack(final Context context, final BackupTrack track) {
        final MusicDatabase db = MusicDatabase.getInstance(context);
        db.updateTrackLinks(track);
        db.removeBackupEntry(track.path);
    }

    /** A moved file: its download links and backup row follow it to its new path. */
    public void changePath(final Context context, final String oldPath, final BackupTrack track) {
        this.updateDownloadTables(context, "replace(uri, ?, ?)", oldPath, track.path, oldPath);
        track.oldPath = oldPath;
        MusicDatabase.getInstance(context).upsertBackupEntry(track);
    }

    /** A downloaded track is stored as new and queued for the backup, when one is set up. */
    public void changeTrackBackupStatusAfterDownload(final BackupTrack track) {
        if (BackupConfig.backupManager.isEnabled()) {
            track.status = 3;
            track.deferredStatus = 1;
            MusicDatabase.getInstance(App.instance).upsertBackupEntry(track);
            BackupConfig.backupManager.updateBackupTrack(track, -1, null, false);
        }
    }

    private void updateDownloadTables(final Context context, final String value, final String... args) {
        final MusicDatabase musicDb = MusicDatabase.getInstance(context);
        final SQLiteDatabase db = musicDb.getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?", new String[]{musicDb.tablePrefix + "%"})) {
            while (c.moveToNext()) {
                db.execSQL("UPDATE " + c.getString(0) + " SET uri = " + value + " WHERE uri LIKE '%' || ? || '%'", args);
            }
        }
        finally {
            db.close();
        }
    }
}
