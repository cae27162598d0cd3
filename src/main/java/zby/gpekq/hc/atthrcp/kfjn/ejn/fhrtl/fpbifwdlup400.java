package zby.gpekq.hc.atthrcp.kfjn.ejn.fhrtl;

import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.zz.invenio.carmen.R;

import app.player.dialog.AlertDialogBuilder;
import app.player.ui.BaseAudioActivity;
import app.player.ui.model.MediaItem;
import app.player.util.Toaster;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.AudioEditorActivity;

/**
 * The track actions the menus and the permission answers load by name: a track becomes the
 * ringtone, the notification or the alarm sound, or opens in the audio editor.
 */
public class fpbifwdlup400
{
    /** The sounds offered, as RingtoneManager types, in the order of R.array.sound_types. */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    public final BaseActivity activity;
    public MediaItem item;

    public fpbifwdlup400(final BaseActivity activity) {
        this.activity = activity;
    }

    public fpbifwdlup400(final BaseActivity activity, final MediaItem item) {
        this(activity);
        this.item = item;
    }

    /**
     * Asks which sound the track becomes. Where the app may not write the system settings, it
     * asks for that first (request 234), and the answer finishes the job.
     */
    public void assignTo() {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(this.activity);
        dialog.setTitle(this.activity.getLocalizedString(R.string.em_tddeomaetf_ndse_itwuru_la_ns));
        dialog.setItems(this.activity.getResources().getStringArray(R.array.sound_types), (builder, position, id) -> {
            builder.dismiss();
            this.activity.app.currentItem = this.item;
            if (Settings.System.canWrite(this.activity)) {
                this.performGrantPermission(234, TYPES[position], null);
            }
            else {
                ((BaseAudioActivity)this.activity).permissionRequestCode = TYPES[position];
                // Android grants this only on its own settings screen for the app.
                this.activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + this.activity.getPackageName())), 234);
            }
        });
        this.activity.showDialog(dialog);
    }

    /** Makes the edited track (or the given sound) the system sound of the type. */
    public void performGrantPermission(final int code, final int type, final Uri uri) {
        final Uri sound = uri != null ? uri : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.activity.app.currentItem.id);
        RingtoneManager.setActualDefaultRingtoneUri(this.activity, type, sound);
    }

    /** The audio editor on the file (request 1, answered with the saved track). */
    public void callAudioEditorActivity(final String path) {
        this.activity.startActivityForResult(new Intent(this.activity, AudioEditorActivity.class).putExtra("path", path), 1);
    }

    public void performDeniedPermission(final int code) {
        Toaster.make(this.activity, this.activity.getLocalizedString(R.string.settings_permission_denied), 1).show();
    }
}
