/*
 * Records microphone audio as AAC in an MP4 container to a timestamped file in the Recording
 * folder of external storage, then asks for a name; onRecordingSaved moves the file to that name
 * and registers it with MediaStore and the app's track list. The record button switches between
 * startRecording and stopRecording depending on whether a recorder exists. playbackState and
 * recordedPath drive the buttons through updatePlaybackUi. recordingPath follows the chosen name
 * while recordedPath stays on the written file until the rename makes them equal.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.editor;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zz.invenio.carmen.R;

import java.io.File;
import java.io.IOException;

import app.audio.editor.dialog.PlaybackCompletionListener;
import app.audio.editor.dialog.PlaybackErrorListener;
import app.audio.editor.dialog.PlayerPreparedListener;
import app.audio.editor.dialog.RecordingNameConfirmListener;
import app.audio.editor.dialog.RecordingNameListener;
import app.player.dialog.AlertDialogBuilder;
import app.player.ui.model.ItemRegistry;
import app.player.ui.track.BackupTrack;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357;

/**
 * The sound recorder: records from the microphone into <external storage>/Recording, names the
 * recording, which then joins MediaStore and the library, and plays it back.
 */
public class RecordingScreen extends BaseActivity
{
    /**
     * Request code for the RECORD_AUDIO permission; onPermissionGranted then starts recording
     * again.
     */
    private static final int RECORD_REQUEST = 88;
    /** 0 none, 1 recording, 2 playing, 3 failed, 4 played to its end. */
    public int playbackState;
    public String recordingName;
    /**
     * Matches the MPEG_4 output format the recorder is given.
     */
    public final String fileExtension = ".m4a";
    public String recordingPath;
    public TextView nameLabel;
    public TextView recordButton;
    public TextView playButton;
    public MediaRecorder recorder;
    public MediaPlayer player;
    /** Where the recorder wrote, until the recording is named and moved. */
    private String recordedPath;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.recording_screen);
        this.nameLabel = this.findViewById(R.id.recording_name);
        this.recordButton = this.findViewById(R.id.record_button);
        this.playButton = this.findViewById(R.id.play_recording_button);
        this.newName();
        this.nameLabel.setOnClickListener(v -> this.askName(false));
        this.recordButton.setOnClickListener(v -> {
            if (this.recorder == null) {
                this.startRecording();
            }
            else {
                this.stopRecording();
            }
        });
        this.playButton.setOnClickListener(v -> this.play());
        this.updatePlaybackUi();
    }

    private void newName() {
        // A millisecond timestamp keeps default names apart between recordings; the path and the
        // label are updated together.
        this.recordingName = "Recording-" + System.currentTimeMillis();
        this.recordingPath = this.pathFor(this.recordingName);
        this.nameLabel.setText(this.recordingName);
    }

    private String pathFor(final String name) {
        // The path depends only on the name, so a rename changes just its last part: "memo" gives
        // <external storage>/Recording/memo.m4a.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Recording" + File.separator + name + this.fileExtension;
    }

    public void startRecording() {
        // Without the permission it asks and returns; recording starts only once
        // onPermissionGranted is called.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST);
            return;
        }
        // Any playback stops before a new recording begins.
        this.releasePlayer();
        if (new File(this.recordingPath).exists()) {
            // The name is an earlier recording's, which stays: this one gets a new name.
            this.newName();
        }
        // The recorder's target is fixed here; a later rename through the name dialog changes
        // recordingPath only.
        this.recordedPath = this.recordingPath;
        // Creates the Recording folder on first use.
        new File(this.recordedPath).getParentFile().mkdirs();
        this.recorder = new MediaRecorder();
        // MediaRecorder needs source, then output format, then encoder and output file, in this
        // order, before prepare.
        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        this.recorder.setOutputFile(this.recordedPath);
        try {
            this.recorder.prepare();
            this.recorder.start();
            this.playbackState = 1;
        }
        catch (IOException | RuntimeException ex) {
            this.recorder.release();
            this.recorder = null;
            this.playbackState = 3;
        }
        this.updatePlaybackUi();
    }

    @Override
    public void onPermissionGranted(final int requestCode) {
        this.startRecording();
    }

    /** The recording ends and asks for its name. */
    public void stopRecording() {
        this.recorder.stop();
        this.recorder.release();
        // A null recorder returns the button to record, and state 0 with recordedPath now set
        // enables play.
        this.recorder = null;
        this.playbackState = 0;
        this.updatePlaybackUi();
        // true selects RecordingNameConfirmListener for the positive button; the name label passes
        // false and gets RecordingNameListener.
        this.askName(true);
    }

    private void askName(final boolean save) {
        final EditText name = new EditText(this);
        name.setText(this.recordingName);
        final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setTitle(this.getLocalizedString(R.string.roumidmr__eetamneenn_dw));
        dialog.setView(name);
        dialog.setPositiveButton(this.getLocalizedString(R.string.otunt_bko), save ? new RecordingNameConfirmListener(this, name) : new RecordingNameListener(this, name));
        this.showDialog(dialog);
    }

    /** The named recording joins MediaStore and the library. */
    public void onRecordingSaved() {
        final File file = new File(this.recordingPath);
        // The written file moves to the chosen name, and recordedPath follows so play opens the
        // new path.
        new File(this.recordedPath).renameTo(file);
        this.recordedPath = this.recordingPath;
        final ContentValues values = new ContentValues();
        // DATA holds the absolute path; IS_MUSIC marks the row as music.
        values.put(MediaStore.MediaColumns.DATA, this.recordingPath);
        values.put(MediaStore.MediaColumns.TITLE, this.recordingName);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The track entry is built from the item found by the file's modification time and path,
        // plus the name and path.
        new riietemkfv357().insertTrack(new BackupTrack(ItemRegistry.getInstance().find(file.lastModified(), this.recordingPath), this.recordingName, this.recordingPath));
    }

    public void play() {
        // Each play starts with a fresh player, releasing the previous one.
        this.releasePlayer();
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(new PlayerPreparedListener(this));
        this.player.setOnCompletionListener(new PlaybackCompletionListener(this));
        this.player.setOnErrorListener(new PlaybackErrorListener(this));
        try {
            this.player.setDataSource(this.recordedPath);
            // prepareAsync returns at once; PlayerPreparedListener receives the player when it is
            // ready.
            this.player.prepareAsync();
        }
        catch (IOException | RuntimeException ex) {
            // A failure to set the source or prepare goes to the same error listener as playback
            // errors, with what and extra both 0.
            new PlaybackErrorListener(this).onError(this.player, 0, 0);
        }
    }

    public void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /** The buttons follow the state: record or stop; play once there is a recording. */
    public void updatePlaybackUi() {
        this.recordButton.setText(this.getLocalizedString(this.playbackState == 1 ? R.string.recorder_stop : R.string.recorder_record));
        // Play is off while recording and until a first recording exists.
        this.playButton.setEnabled(this.playbackState != 1 && this.recordedPath != null);
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        // A recorder still running when the screen closes is released without stop.
        if (this.recorder != null) {
            this.recorder.release();
        }
        super.onDestroy();
    }
}
