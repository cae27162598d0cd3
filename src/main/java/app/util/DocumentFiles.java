package app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.zz.invenio.carmen.R;

import app.media.download.DownloadService;

import app.player.ui.track.BackupTrack;
import app.player.util.StorageManager;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Files on removable storage reached through the granted folder tree.
 */
public final class DocumentFiles
{
    /** The MediaStore row of a library track. */
    public static Uri getContentUri(final BackupTrack track) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.id);
    }

    /** The document of a path below the removable storage, or null when none is granted or found. */
    public static DocumentFile fromPath(final String path) {
        final String root = StorageManager.getInstance().getRemovablePath();
        if (root == null || !path.startsWith(root)) {
            return null;
        }
        for (final UriPermission permission : App.instance.getContentResolver().getPersistedUriPermissions()) {
            final Uri tree = permission.getUri();
            DocumentFile document = DocumentFile.fromTreeUri(App.instance, tree);
            for (final String name : path.substring(root.length()).split("/")) {
                if (document == null || name.isEmpty()) {
                    continue;
                }
                document = document.findFile(name);
            }
            if (document != null) {
                return document;
            }
        }
        return null;
    }

    /** Whether the folder is written as a plain file: anywhere but on the removable storage. */
    public static boolean isDirectlyWritable(final String path) {
        final String root = StorageManager.getInstance().getRemovablePath();
        return root == null || !path.startsWith(root);
    }

    /** Posts the summary of a notification group again and hands it back. */
    public static Object refreshGroup(final Object group, final String groupKey, final NotificationManager manager) {
        final Notification summary = new NotificationCompat.Builder(App.instance, DownloadService.CHANNEL).setSmallIcon(R.drawable._rkeprctaewvi)
                .setGroup(groupKey).setGroupSummary(true).build();
        manager.notify(groupKey.hashCode(), summary);
        return summary;
    }
}
