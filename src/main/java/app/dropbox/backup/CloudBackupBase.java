package app.dropbox.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.music.db.MusicDatabase;
import app.player.ui.model.MediaItem;
import app.player.ui.track.BackupTrack;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * A cloud provider of the backup: it stores the picked tracks under their folder's name, the
 * app's settings and a summary, and brings them back. A null {@link BackupResult} means success.
 */
public abstract class CloudBackupBase
{
    /** The app's settings files that a backup carries. */
    private static final String[] PREFERENCE_FILES = {"settings", "theme"};
    public final int providerId;
    public final BackupConfig listener;
    public String email;
    public int totalFilesCount;
    public long lastBackupDate = -1L;

    protected CloudBackupBase(final int providerId, final BackupConfig config) {
        this.providerId = providerId;
        this.listener = config;
    }

    public abstract int getNameStringId();
    public abstract int getIconDrawableId();
    public abstract String getAppPackage();
    public abstract String getCloudHttpAddress();
    public abstract void deleteTrackFromCloud(String localPath);
    public abstract ArrayList<String> getBackedUpList();
    public abstract long getFreeSpace();
    public abstract void getLastBackedUpInfo();
    public abstract boolean hasAlreadyBackedUpFiles();
    public abstract boolean isSignInBefore();
    public abstract boolean isSignInFully();
    public abstract void logOut();
    public abstract BackupResult prepareForBackup();
    public abstract BackupResult restoreData();
    public abstract void saveAppInfoFile(int totalFiles);
    public abstract BackupResult saveImageToCloud(File image);
    public abstract BackupResult savePrefsToCloud();
    public abstract BackupResult saveTrackToCloud(BackupTrack track);
    public abstract void signIn();
    public abstract void silentSignIn();

    public void handleSignInResult() {
    }

    public void handleSignInResult(final Intent data) {
    }

    /** Ends a run: the upload progress is done. */
    public void finishBackup() {
        this.listener.onUploadProgress(100);
    }

    /** The name of the folder that holds a file, e.g. "Rock" for ".../Music/Rock/a.mp3". */
    public String getParentFromFile(final String path) {
        final File parent = new File(path).getParentFile();
        return parent == null ? "" : parent.getName();
    }

    /**
     * The local folder for a cloud folder, given as "Rock" or "/Rock/", ending with a separator:
     * the library's folder of that name, else one of that name in the public Music folder, made
     * where it is missing; null for the cloud's root.
     */
    public String getPathForTempFile(final String folder) {
        final String name = folder.replace(File.separator, "");
        if (name.isEmpty()) {
            return null;
        }
        for (final MediaItem item : App.instance.library.folders) {
            if (name.equalsIgnoreCase(item.name) && item.path != null) {
                new File(item.path).mkdirs();
                return item.path.endsWith(File.separator) ? item.path : item.path + File.separator;
            }
        }
        final File dir = new File(getDefaultPathForTempFile(), name);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public String getDefaultPathForTempFile() {
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** The app's settings as one JSON file: per settings file, each value with its type. */
    public File createPrefsBackupFile() {
        try {
            final JSONObject all = new JSONObject();
            for (final String name : PREFERENCE_FILES) {
                final JSONObject values = new JSONObject();
                for (final Map.Entry<String, ?> entry : App.instance.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                    values.put(entry.getKey(), new JSONArray().put(entry.getValue().getClass().getSimpleName()).put(String.valueOf(entry.getValue())));
                }
                all.put(name, values);
            }
            final File file = new File(App.instance.getCacheDir(), "invenioPreferences");
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(all.toString());
            }
            return file;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Applies a file that {@link #createPrefsBackupFile()} wrote. */
    public void parsePreferences(final InputStream in) {
        try (InputStream input = in) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            final JSONObject all = new JSONObject(bytes.toString("UTF-8"));
            for (final Iterator<String> names = all.keys(); names.hasNext(); ) {
                final String name = names.next();
                final JSONObject values = all.getJSONObject(name);
                final SharedPreferences.Editor editor = App.instance.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
                for (final Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    final String type = values.getJSONArray(key).getString(0);
                    final String value = values.getJSONArray(key).getString(1);
                    switch (type) {
                        case "Integer": editor.putInt(key, Integer.parseInt(value)); break;
                        case "Long": editor.putLong(key, Long.parseLong(value)); break;
                        case "Float": editor.putFloat(key, Float.parseFloat(value)); break;
                        case "Boolean": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
                        default: editor.putString(key, value);
                    }
                }
                editor.apply();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ids of an unfinished earlier restore, to be downloaded again even where a local file
     * exists; the ids of this restore are stored until each file is finished.
     */
    public List<String> getCachedRestoreData(final List<String> cloudIds) {
        final List<String> cached = new ArrayList<>();
        final MusicDatabase database = MusicDatabase.getInstance(App.instance);
        final SQLiteDatabase db = database.getWritableDatabase();
        try (Cursor cursor = db.query(database.cacheRestoreTableName, new String[]{database.cacheRestoreIdColumn}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cloudIds.contains(cursor.getString(0))) {
                    cached.add(cursor.getString(0));
                }
            }
            db.delete(database.cacheRestoreTableName, null, null);
            for (final String id : cloudIds) {
                final ContentValues values = new ContentValues();
                values.put(database.cacheRestoreIdColumn, id);
                db.insert(database.cacheRestoreTableName, null, values);
            }
        } finally {
            db.close();
        }
        return cached;
    }

    /** Whether a cloud file, by its folder property and name, is the local file in that folder. */
    public boolean sameFile(final String cloudFolder, final String cloudName, final String localFolder, final String localName) {
        return cloudName.equals(localName) && String.valueOf(cloudFolder).equals(localFolder);
    }

    /** Gives a downloaded file its name in its folder, tells the media store, and marks its id as restored. */
    public void finishRestoreFileFromCloud(final File downloaded, final MusicDatabase db, final String dirPath, final String fileName, final List<String> cachedIds,
                                           final String cloudId, final int restored, final int total) {
        final File target = new File(dirPath, fileName);
        target.delete();
        downloaded.renameTo(target);
        MediaScannerConnection.scanFile(App.instance, new String[]{target.getPath()}, null, null);
        db.removeCacheEntry(cloudId);
        cachedIds.remove(cloudId);
        this.listener.updateRestoreProgress(100, restored * 100 / total, restored + File.separator + total);
    }

    /** The outcome of a failed cloud call: a code, its message, whether a retry may help, and whether it is unexpected. */
    public static class BackupResult
    {
        public final String code;
        public final String message;
        public final boolean retry;
        public final boolean unexpected;

        public BackupResult(final String code, final int messageResId, final boolean retry, final boolean unexpected) {
            this(code, App.instance.getLocalizedString(messageResId), retry, unexpected);
        }

        public BackupResult(final String code, final String message, final boolean retry, final boolean unexpected) {
            this.code = code;
            this.message = message;
            this.retry = retry;
            this.unexpected = unexpected;
        }
    }
}
