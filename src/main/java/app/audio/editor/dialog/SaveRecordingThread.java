/*
 * Writes the selected part of the edited sound to a new file on a background thread, then
 * registers the result on the UI thread. It waits until the activity is no longer busy, converts
 * the selection to frames and writes an .m4a file, falling back to .wav if that attempt throws. A
 * Runnable posted with runOnUiThread then either reports a failure, when the file is 512 bytes or
 * smaller, or adds the file to MediaStore, builds a BackupTrack, sets the activity result and
 * resets the editor.
 */
package app.audio.editor.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zz.invenio.carmen.R;

import app.player.dialog.AlertDialogBuilder;
import app.player.ui.track.BackupTrack;
import app.player.ui.model.ItemRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.AudioEditorActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.audio.soundfile.SoundFile;

/**
 * Save Recording Thread
 */
public class SaveRecordingThread extends Thread {
    public final CharSequence title;
    public final AudioEditorActivity activity;


    public SaveRecordingThread(AudioEditorActivity activity, CharSequence title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void run() {

        // Polls every 100 ms until isBusy clears; an interrupt during the sleep is printed and the
        // waiting goes on.
        while (activity.isBusy) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        activity.soundFile = activity.playbackFragment.soundFile;


        double startTime = activity.timeConverter.toSeconds(activity.selection.startPos);
        double endTime = activity.timeConverter.toSeconds(activity.selection.endPos);
        final int startFrame = AudioEditorActivity.secondsToFrame(activity,startTime);
        final int endFrame = AudioEditorActivity.secondsToFrame(activity,endTime);
        // Rounded to whole seconds, so a 2.4 s selection gives 2 and a 2.6 s selection gives 3.
        final int duration = (int)(endTime - startTime + 0.5);

        String outPath = AudioEditorActivity.newOutputPath(activity,this.title,".m4a");
        // A null path ends the thread here, with no dialog and no activity result.
        if(outPath ==null) {
            return;
        }

        // Try AAC first.
        boolean fallbackToWAV = false;

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "New Folder");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File outFile = new File(outPath);
        try {
            SoundFile f = activity.soundFile;
            // The cast to float comes before the multiplication, so the ratio is not truncated by
            // integer division; frame 50, 1024 samples per frame and 2048 frames give 25.0.
            float startFrac = (float) startFrame * f.getSamplesPerFrame() /
                    f.numFrames;
            float endFrac = (float) endFrame * f.getSamplesPerFrame() /
                    f.numFrames;
            f.writeSegmentToStream(new FileOutputStream(outFile),startFrac, endFrac);

        } catch (Exception e) {
            // Delete dest file if it exists
            if (outFile.exists()) {
                outFile.delete();
            }
            fallbackToWAV = true;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so it needs its own catch; here too the
            // partial file is removed and the WAV route is taken.
            System.gc();
            if (outFile.exists()) {
                outFile.delete();
            }
            fallbackToWAV = true;
        }

        // Try to create a file with the WAV format instead,
        // if necessary...

        if (fallbackToWAV) {
            // The fallback takes a fresh path with a .wav extension, and path below then refers to
            // this file.
            outPath = AudioEditorActivity.newOutputPath(activity,this.title,".wav");
            if(outPath ==null) {
                return;
            }

            File wavFile = new File(outPath);
            try {
                // Unlike the first attempt, this call takes a start frame and a frame count, so
                // frames 100 to 350 give a count of 250.
                activity.soundFile.writeSegmentToFile(wavFile,
                        startFrame, endFrame-startFrame);

            } catch (Exception e) {
                // Creating the .wav file also failed.
                activity.resetState();
                // When the WAV write also fails the file is deleted, so the UI step below reads a
                // length of 0 and shows the error dialog.
                if (wavFile.exists()) {
                    wavFile.delete();
                }
            }
        }

        final String path = outPath;


        // Posted to the main thread, where the dialog, the activity result and the MediaStore
        // insert take place.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AudioEditorActivity a = activity;
                CharSequence c = title;
                String savedPath = path;
                int dur = duration;

                File file = new File(savedPath);
                long length = file.length();
                Uri uri = null;

                // Files of 512 bytes or fewer count as failed saves: the file is removed, the
                // result is set to RESULT_CANCELED and a non-cancelable error dialog is shown.
                if (length <= 512) {
                    file.delete();
                    a.setResult(Activity.RESULT_CANCELED);
                    AlertDialogBuilder newdialog = new AlertDialogBuilder(a);
                    newdialog.setTitle(a.getLocalizedString(R.string.rrero));
                    newdialog.setMessage(a.getLocalizedString(R.string.siamveeog_ae_t_rcag_nrori_lfdls));
                    newdialog.setPositiveButton(a.getLocalizedString(R.string.otunt_bko), null);
                    newdialog.cancelable = false;
                    a.showDialog(newdialog);
                } else {

                    String mimeType = a.getMimeType(savedPath);

                    long fileSize = length;
                    long durationMs = TimeUnit.SECONDS.toMillis(dur);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, savedPath);
                    values.put(MediaStore.MediaColumns.TITLE, c.toString());
                    values.put(MediaStore.MediaColumns.SIZE, fileSize);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.Audio.Media.DURATION, durationMs);
                    // For saveType 0 to 3 exactly one flag is true, matching the spinner positions
                    // music, alarm, notification and ringtone in SaveRecordingDialog.
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, a.saveType == 3);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, a.saveType == 2);
                    values.put(MediaStore.Audio.Media.IS_ALARM, a.saveType == 1);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, a.saveType == 0);

                    // A failed insert is ignored and leaves uri null, which is then stored in the
                    // fragment's fileUri.
                    try {
                        final Uri base = MediaStore.Audio.Media.getContentUriForPath(savedPath);
                        uri = App.instance.getContentResolver().insert(base, values);
                    } catch (final Exception e) {
                    }

                    long file_id = file.lastModified();

                    BackupTrack backupTrack = new BackupTrack(
                            ItemRegistry.getInstance().find(file_id, savedPath), c.toString(), savedPath);
                    backupTrack.duration = durationMs;
                    backupTrack.title = c.toString();
                    // Remaps saveType to the track type: 3 gives 1, 1 gives 2, 2 gives 3 and any
                    // other value gives 0.
                    backupTrack.type = a.saveType == 3 ? 1
                            : (a.saveType == 1 ? 2
                            : (a.saveType == 2 ? 3 : 0));
                    // Any failure to find or call insertTrack is ignored and the save continues.
                    try {
                        // Registers the saved track through a class looked up by name
                        Class<?> clazz = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357");
                        Object instance = clazz.newInstance();
                        Method insertTrack = clazz.getDeclaredMethod("insertTrack", BackupTrack.class);
                        insertTrack.invoke(instance, backupTrack);
                    } catch(Exception e) {
                    }

                    a.playbackFragment.fileUri = uri;
                    a.playbackFragment.savedPath = savedPath;
                    final Intent intent = new Intent();
                    // The BackupTrack goes back to the caller as the RET extra of a RESULT_OK
                    // intent.
                    intent.putExtra("RET", backupTrack);
                    a.setResult(Activity.RESULT_OK, intent);
                    a.resetState();
                    // Only an embedded editor finishes editing here; otherwise the activity stays
                    // open after resetState.
                    if (a.isEmbedded()) {
                        a.finishEditing();
                    }
                }
            }
        };
        this.activity.runOnUiThread(runnable);
    }
}
