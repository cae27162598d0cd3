/*
 * Loads the file named by the "path" extra into a SoundFile on a background thread and shows it as
 * two seek bars whose values are positions in milliseconds; the selection they mark plays through
 * the PlaybackFragment's MediaPlayer. The fragment is looked up by its "playback" tag first, so an
 * already decoded sound is shown without decoding again. Saving runs through the main-thread
 * handler: the save dialog's SAVE message records the save type and starts a SaveRecordingThread,
 * and the after-save dialog's message either sets the default sound or opens the contact picker,
 * whose answer sets that contact's ringtone. saveType indexes the parallel folder arrays and picks
 * the RingtoneManager type, so it must be set before newOutputPath, finishEditing or
 * openFolderSettings run.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.editor;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zz.invenio.carmen.R;

import java.io.File;
import java.io.IOException;

import app.audio.editor.dialog.AfterSaveActionDialog;
import app.audio.editor.dialog.CloseActivityListener;
import app.audio.editor.dialog.FinishActivityListener;
import app.audio.editor.dialog.PlaybackFragment;
import app.audio.editor.dialog.SaveRecordingDialog;
import app.audio.editor.dialog.SaveRecordingThread;
import app.audio.editor.dialog.SetRingtoneListener;
import app.audio.editor.dialog.StopThreadAndExitListener;
import app.music.db.FileUtils;
import app.player.dialog.AlertDialogBuilder;
import app.player.license.LicenseManager;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.audio.soundfile.SoundFile;
import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;

/**
 * The audio editor on one file (the "path" extra): a selection of it is played and saved as
 * music, an alarm, a notification or a ringtone, which then may become the default sound or a
 * contact's ringtone.
 */
public class AudioEditorActivity extends BaseActivity implements Handler.Callback
{
    /**
     * Message.what codes for the handler; handleMessage treats every code other than SAVE as the
     * after-save choice.
     */
    private static final int SAVE = 1;
    private static final int AFTER_SAVE = 2;
    /**
     * Links the contact picker's answer in onActivityResult back to this screen.
     */
    private static final int CONTACT_REQUEST = 77;
    /** By save type: 0 music, 1 alarm, 2 notification, 3 ringtone. */
    private static final String[] FOLDER_KEYS = {"music_path", "alarm_path", "notif_path", "ringtone_path"};
    /**
     * Parallel to FOLDER_KEYS: the public folder used when no folder is stored for that save type.
     */
    private static final String[] DEFAULT_FOLDERS = {Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES};
    /**
     * Also parallel: the holder id handed to the browser so it knows which save type's folder is
     * being picked.
     */
    private static final int[] HOLDERS = {R.id.musicHolder, R.id.alarmHolder, R.id.notifHolder, R.id.ringtoneHolder};
    /**
     * Volatile because the loading thread clears it while the UI thread may read it.
     */
    public volatile boolean isBusy;
    public SoundFile soundFile;
    public PlaybackFragment playbackFragment;
    public final Selection selection = new Selection();
    public final TimeConverter timeConverter = new TimeConverter();
    public int saveType;
    public Thread workerThread;
    public SeekBar startBar;
    public SeekBar endBar;
    /**
     * Bound to the main looper with this activity as callback, so dialog messages and the delayed
     * pauses run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    /** The selection's ends, in ms. */
    public static class Selection
    {
        public int startPos;
        public int endPos;
    }

    public static class TimeConverter
    {
        /**
         * Milliseconds to seconds, e.g. 2500 gives 2.5.
         */
        public double toSeconds(final int position) {
            return position / 1000.0;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_editor);
        final String path = this.getIntent().getStringExtra("path");
        ((TextView)this.findViewById(R.id.file_name)).setText(FileUtils.getFileName(path, null));
        final FragmentManager fragments = this.getSupportFragmentManager();
        this.playbackFragment = (PlaybackFragment)fragments.findFragmentByTag("playback");
        if (this.playbackFragment == null) {
            this.playbackFragment = new PlaybackFragment();
            this.playbackFragment.filePath = path;
            // commitNow adds the fragment at once, so it is in place before the checks below use
            // it.
            fragments.beginTransaction().add(this.playbackFragment, "playback").commitNow();
        }
        this.startBar = this.findViewById(R.id.start_bar);
        this.endBar = this.findViewById(R.id.end_bar);
        final SeekBar.OnSeekBarChangeListener ends = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                // The bars may cross, so min and max keep startPos at or below endPos whichever
                // bar moves, e.g. start 9000 and end 4000 give the selection 4000 to 9000 ms.
                AudioEditorActivity.this.selection.startPos = Math.min(AudioEditorActivity.this.startBar.getProgress(), AudioEditorActivity.this.endBar.getProgress());
                AudioEditorActivity.this.selection.endPos = Math.max(AudioEditorActivity.this.startBar.getProgress(), AudioEditorActivity.this.endBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
            }
        };
        this.startBar.setOnSeekBarChangeListener(ends);
        this.endBar.setOnSeekBarChangeListener(ends);
        this.findViewById(R.id.play_button).setOnClickListener(v -> this.playSelection());
        // The suggested title is the file name minus its last extension, e.g. "song.live.mp3"
        // becomes "song.live"; handleMessage later reads the save type from arg1 and the title
        // from obj.
        this.findViewById(R.id.save_button).setOnClickListener(v ->
                this.showDialog(new SaveRecordingDialog(this, FileUtils.getFileName(path, null).replaceFirst("\\.[^.]*$", ""), this.handler.obtainMessage(SAVE))));
        // A reused fragment already holds the decoded sound, so no loading thread is started.
        if (this.playbackFragment.soundFile != null) {
            this.showSound();
            return;
        }
        // Marks a load in progress; the finally block clears it whether decoding succeeded or
        // threw.
        this.isBusy = true;
        new Thread(() -> {
            try {
                this.playbackFragment.soundFile = SoundFile.create(path);
                // The seek bars may only be changed on the UI thread.
                this.runOnUiThread(this::showSound);
            }
            catch (IOException ex) {
                this.runOnUiThread(() -> {
                    final AlertDialogBuilder error = new AlertDialogBuilder(this);
                    error.setTitle(this.getLocalizedString(R.string.rrero));
                    error.setMessage(ex.getMessage());
                    error.setPositiveButton(this.getLocalizedString(R.string.otunt_bko), new CloseActivityListener(this));
                    // The dialog can't be dismissed; its one button closes the editor, since there
                    // is no sound to edit.
                    error.cancelable = false;
                    this.showDialog(error);
                });
            }
            finally {
                this.isBusy = false;
            }
        }).start();
    }

    /** The whole sound is selected. */
    private void showSound() {
        this.soundFile = this.playbackFragment.soundFile;
        // Seconds become milliseconds so bar progress is a position in ms, e.g. 3.2504 s truncates
        // to a maximum of 3250.
        final int length = (int)(this.soundFile.getSeconds() * 1000);
        this.startBar.setMax(length);
        this.endBar.setMax(length);
        // Moving the end bar to its maximum fires the listener, which sets the selection to the
        // whole sound.
        this.endBar.setProgress(length);
    }

    private void playSelection() {
        final MediaPlayer player = this.playbackFragment.getMediaPlayer();
        if (!PlaybackFragment.isPrepared) {
            // The first tap prepares the player, which then plays.
            player.setOnPreparedListener(prepared -> {
                this.playbackFragment.onPrepared(prepared);
                this.playSelection();
            });
        }
        else {
            // seekTo takes milliseconds, matching the bar values; the delayed pause stops playback
            // after the selection's length, e.g. 4000 to 9000 plays for 5000 ms.
            player.seekTo(this.selection.startPos);
            player.start();
            this.handler.postDelayed(player::pause, this.selection.endPos - this.selection.startPos);
        }
    }

    @Override
    public void onBackPressed() {
        // A save under way is stopped first.
        if (this.workerThread != null) {
            final AlertDialogBuilder ask = new AlertDialogBuilder(this);
            ask.setMessage(this.getLocalizedString(R.string.rrero));
            ask.setPositiveButton(this.getLocalizedString(R.string.otunt_bko), new StopThreadAndExitListener(this));
            ask.setNegativeButton(this.getLocalizedString(R.string.nuoe_ctbtalnc), null);
            this.showDialog(ask);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // The type is stored in the field before the thread starts, because the save thread and
        // the later after-save steps read it from there.
        if (msg.what == SAVE) {
            this.saveType = msg.arg1;
            this.workerThread = new SaveRecordingThread(this, msg.obj.toString());
            this.workerThread.start();
        }
        else if (msg.arg1 == R.id.button_make_default) {
            // Type 1 maps to the alarm, 2 to the notification, and music (0) or ringtone (3) to
            // the ringtone; the URI is the one the fragment holds for the saved file.
            RingtoneManager.setActualDefaultRingtoneUri(this, this.saveType == 1 ? RingtoneManager.TYPE_ALARM
                    : this.saveType == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE, this.playbackFragment.fileUri);
        }
        else if (msg.arg1 == R.id.button_choose_contact) {
            this.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CONTACT_REQUEST);
        }
        return true;
    }

    /** The chosen contact rings with the saved sound. */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed pick acts: a cancelled picker or missing data leaves the contacts
        // unchanged, and the returned URI names the contact row updated.
        if (requestCode == CONTACT_REQUEST && resultCode == RESULT_OK && data != null) {
            final ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, String.valueOf(this.playbackFragment.fileUri));
            this.getContentResolver().update(data.getData(), values, null, null);
        }
    }

    public static int secondsToFrame(final AudioEditorActivity activity, final double seconds) {
        // Seconds times rate gives samples per channel, divided by 1024 per frame and rounded to
        // nearest: 2 s at 44100 Hz is 88200 / 1024 = 86.13, plus 0.5, giving 86.
        return (int)(seconds * activity.soundFile.sampleRate / activity.soundFile.getSamplesPerFrame() + 0.5);
    }

    /** A new file in the save type's folder, or null when the folder can't be made. */
    public static String newOutputPath(final AudioEditorActivity activity, final CharSequence title, final String extension) {
        // A folder stored under the save type's key wins; when the lookup gives null, the public
        // folder of that type is used.
        final String chosen = LicenseManager.getInstance().get(FOLDER_KEYS[activity.saveType]);
        final File folder = chosen != null ? new File(chosen) : Environment.getExternalStoragePublicDirectory(DEFAULT_FOLDERS[activity.saveType]);
        // The result of mkdirs isn't used; isDirectory decides, covering both a folder that
        // already existed and a failed creation.
        folder.mkdirs();
        if (!folder.isDirectory()) {
            return null;
        }
        File file = new File(folder, title + extension);
        // A taken name gets the lowest free numeric suffix: with "tune.m4a" and "tune-1.m4a"
        // present, the path becomes "tune-2.m4a".
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, title + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * With workerThread null, onBackPressed leaves without asking.
     */
    public void resetState() {
        this.isBusy = false;
        this.workerThread = null;
    }

    public String getMimeType(final String path) {
        // Only a lower-case ".wav" ending counts as WAV; any other path gets the MP4 audio type.
        return path.endsWith(".wav") ? "audio/wav" : "audio/mp4";
    }

    /** The editor runs inside the app: a save goes on to what becomes of the sound. */
    public boolean isEmbedded() {
        return true;
    }

    /** After a save: music and ringtones offer default or contact; alarms and notifications the default. */
    public void finishEditing() {
        if (this.saveType == 0 || this.saveType == 3) {
            this.showDialog(new AfterSaveActionDialog(this, this.handler.obtainMessage(AFTER_SAVE)));
            return;
        }
        final AlertDialogBuilder ask = new AlertDialogBuilder(this);
        ask.setTitle(this.getLocalizedString(R.string.sss_gcodaeiclu));
        // The positive button hands the saved file's URI to SetRingtoneListener; the negative one
        // finishes the activity.
        ask.setPositiveButton(this.getLocalizedString(R.string.em_tddeomaetf_ndse_itwuru_la_ns), new SetRingtoneListener(this, this.playbackFragment.fileUri));
        ask.setNegativeButton(this.getLocalizedString(R.string.nuoe_ctbtalnc), new FinishActivityListener(this));
        this.showDialog(ask);
    }

    /** The file browser chooses the save type's folder. */
    @Override
    public void openFolderSettings() {
        // "purp" 2 and the save type's holder id tell the browser what the chosen folder is for.
        this.startActivity(new Intent(this, BrowserActivity.class).putExtra("purp", 2).putExtra("CH_T", HOLDERS[this.saveType]));
    }
}
