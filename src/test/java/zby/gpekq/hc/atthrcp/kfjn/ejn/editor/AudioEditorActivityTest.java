/*
 * Robolectric tests for the tools opened from a track's row menu and the overflow menu: the audio
 * editor with its ringtone saving, the recorder, the format converter, and SoundFile's WAV segment
 * writing. The setup puts two songs on the device, listed as Evening then Morning, and starts the
 * main activity. Background work is awaited by polling through waitFor. Dialogs are reached
 * through the latest shown dialog after idling.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.editor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import app.player.ui.model.Track;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.converter.AudioConverterActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.penhu.bdaroyhush388;
import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.audio.soundfile.SoundFile;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioEditorActivityTest
{
    private App app;
    private MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3", "Music/Evening/Ana/Light/2");
        this.main = Host.startMainActivity(this.app);
    }

    private static void waitFor(final BooleanSupplier done) throws InterruptedException {
        Host.waitFor(250, done);
    }

    /**
     * Idling first lets a dialog posted by the last click appear before the latest one is taken.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    /** A row of the tracks page, its menu entry. */
    private void chooseFromRowMenu(final int row, final int item) {
        this.main.pager.setCurrentItem(3, false);
        idle();
        final RecyclerView list = this.main.pages.getRenderer(false, 3).list;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).findViewById(R.id._settings).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /**
     * Row 1 is Morning; the editor is started for result with request code 1 and is usable only
     * once its sound file has loaded in the background.
     */
    private AudioEditorActivity openEditor() throws Exception {
        chooseFromRowMenu(1, R.id.menu_edit);
        final ShadowActivity.IntentForResult started = shadowOf(this.main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        final AudioEditorActivity editor = Robolectric.buildActivity(AudioEditorActivity.class, started.intent).setup().get();
        waitFor(() -> editor.soundFile != null);
        return editor;
    }

    /**
     * type is a spinner position; the returned track's type and the media store flags are what the
     * tests check, not the position itself.
     */
    private static void save(final AudioEditorActivity editor, final String name, final int type) {
        editor.findViewById(R.id.save_button).performClick();
        final AlertDialog ask = dialog();
        ((Spinner)ask.findViewById(R.id.ringtone_type)).setSelection(type);
        ((EditText)ask.findViewById(R.id.filename)).setText(name);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aSelectionIsSavedAsARingtoneAndBecomesTheDefault() throws Exception {
        final AudioEditorActivity editor = openEditor();
        assertEquals(3000, editor.endBar.getMax());
        // With the end bar at its maximum of 3000, starting at 1000 leaves two thirds of the range
        // selected, the two seconds checked below.
        editor.startBar.setProgress(1000);
        editor.findViewById(R.id.play_button).performClick();
        idle();
        assertTrue("one tap plays", editor.playbackFragment.getMediaPlayer().isPlaying());
        save(editor, "Bell", 3);
        waitFor(() -> shadowOf(editor).getResultIntent() != null);
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Bell.m4a");
        // Expected size is 2 s × 8000 Hz × 2 bytes = 32000 bytes, with a tolerance of 4096 bytes
        // for the codec's output.
        assertEquals("two seconds of 8000 Hz 16-bit mono through the host's codec", 2 * 8000 * 2, saved.length(), 2048 * 2);
        final Track track = (Track)shadowOf(editor).getResultIntent().getSerializableExtra("RET");
        assertEquals(1, track.type);
        assertTrue(this.app.library.tracks.contains(track));
        // The media store row for the saved path must be marked as a ringtone and not as music.
        try (Cursor c = this.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"is_ringtone", "is_music"}, "_data=?", new String[]{saved.getPath()}, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertEquals(0, c.getInt(1));
        }
        // After saving, a dialog offers to make the file the default; its button sets the system
        // ringtone to the editor's file URI.
        dialog().findViewById(R.id.button_make_default).performClick();
        idle();
        assertEquals(editor.playbackFragment.fileUri, RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void anAlarmIsOfferedAsTheDefaultAlarmAndAnEmptySelectionIsAnError() throws Exception {
        final AudioEditorActivity editor = openEditor();
        save(editor, "Wake", 1);
        waitFor(() -> shadowOf(editor).getResultIntent() != null);
        assertEquals(2, ((Track)shadowOf(editor).getResultIntent().getSerializableExtra("RET")).type);
        // For an alarm the positive button sets the default alarm and closes the editor.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_ALARM) != null);
        assertTrue(editor.isFinishing());

        final AudioEditorActivity again = openEditor();
        // An end of 0 leaves an empty selection, so saving should show the error text as the
        // message of the latest dialog instead of writing a file.
        again.endBar.setProgress(0);
        save(again, "Nothing", 0);
        final String error = again.getString(R.string.siamveeog_ae_t_rcag_nrori_lfdls);
        waitFor(() -> error.equals(String.valueOf(((android.widget.TextView)((AlertDialog)ShadowDialog.getLatestDialog()).findViewById(android.R.id.message)).getText())));
    }

    @Test
    public void theSaveDialogsFolderButtonIsForTheTypeItShows() throws Exception {
        final AudioEditorActivity editor = openEditor();
        editor.findViewById(R.id.save_button).performClick();
        final AlertDialog ask = dialog();
        ((Spinner)ask.findViewById(R.id.ringtone_type)).setSelection(1);
        ask.findViewById(R.id.openFolderSettings).performClick();
        // Spinner position 1 is expected to make the folder button open the alarm holder, passed
        // as the CH_T extra; -1 would mean the extra is missing.
        assertEquals(R.id.alarmHolder, shadowOf(editor).getNextStartedActivity().getIntExtra("CH_T", -1));
    }

    @Test
    public void aWavSegmentHasItsFramesAndHeader() throws Exception {
        final File wav = new File(this.app.getCacheDir(), "tone.wav");
        Songs.write(wav, 1);
        final SoundFile sound = SoundFile.create(wav.getPath());
        // The written one-unit WAV is expected to hold 8000 frames.
        assertEquals(8000, sound.numFrames);
        final File part = new File(this.app.getCacheDir(), "part.wav");
        sound.writeSegmentToFile(part, 2, 3);
        // A WAV file has a 44-byte header, and the three segment units are 3 × 1024 samples × 2
        // bytes = 6144 data bytes, 6188 in all.
        assertEquals(44 + 3 * 1024 * 2, part.length());
        try (RandomAccessFile in = new RandomAccessFile(part, "r")) {
            // WAV fields are little-endian, but RandomAccessFile reads big-endian, hence
            // reverseBytes; offset 24 holds the sample rate and offset 40 the data size.
            in.seek(24);
            assertEquals(8000, Integer.reverseBytes(in.readInt()));
            in.seek(40);
            assertEquals(3 * 1024 * 2, Integer.reverseBytes(in.readInt()));
        }
    }

    @Test
    public void aRecordingIsNamedPreviewedAndJoinsTheLibrary() throws Exception {
        // Granting the permission lets the record button start at once rather than asking.
        shadowOf(this.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(this.main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_recorder));
        final RecordingScreen recorder = Robolectric.buildActivity(RecordingScreen.class, shadowOf(this.main).getNextStartedActivity()).setup().get();
        recorder.recordButton.performClick();
        // State 1 is what one tap on record is expected to give; 2, 3 and 4 below are checked the
        // same way.
        assertEquals(1, recorder.playbackState);
        // Real WAV content is written at the path the recorder chose before stopping, so the saved
        // recording has sound in it.
        Songs.write(new File(recorder.recordingPath), 1);
        recorder.recordButton.performClick();
        ((EditText)recorder.dialog.view).setText("Memo");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        final File memo = new File(Environment.getExternalStorageDirectory(), "Recording/Memo.m4a");
        assertTrue(memo.exists());
        assertEquals("Memo", recorder.nameLabel.getText().toString());
        assertEquals("Memo", this.app.library.tracks.get(this.app.library.tracks.size() - 1).title);

        // The shadow player has no media info for the file yet, so preparing fails, which the
        // screen reports with state 3 and a toast.
        recorder.playButton.performClick();
        idle();
        assertEquals("a file the player can't read", 3, recorder.playbackState);
        assertEquals("Recorded sound is corrupted", ShadowToast.getTextOfLatestToast());
        // A 1000 ms duration with no preparation delay lets playback start; idling two seconds
        // runs past the end, and completion is expected to set state 4.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        recorder.playButton.performClick();
        idle();
        assertEquals(2, recorder.playbackState);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(4, recorder.playbackState);

        // A second recording under another name must not replace the first.
        recorder.recordButton.performClick();
        Songs.write(new File(recorder.recordingPath), 1);
        recorder.recordButton.performClick();
        ((EditText)recorder.dialog.view).setText("Note");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("an earlier recording stays", memo.exists());
        assertTrue(new File(memo.getParentFile(), "Note.m4a").exists());
    }

    @Test
    public void tracksAreConvertedAndAFileThatIsNoSoundIsReported() throws Exception {
        // Row 0 is Evening; the converter is started for a result that the main screen handles.
        chooseFromRowMenu(0, R.id.menu_format_conversion);
        final ShadowActivity.IntentForResult asked = shadowOf(this.main).getNextStartedActivityForResult();
        assertEquals("the main screen hears the result", bdaroyhush388.CONVERT_REQUEST, asked.requestCode);
        final AudioConverterActivity converter = Robolectric.buildActivity(AudioConverterActivity.class, asked.intent).setup().get();
        converter.findViewById(R.id.convert_button).performClick();
        final File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Evening.mp3");
        // Conversion runs in the background, so this waits for a non-empty MP3 and the converted
        // text.
        waitFor(() -> mp3.length() > 0 && converter.progressText.getText().toString().equals(converter.getString(R.string.converted)));
        assertEquals("Evening", this.app.library.tracks.get(this.app.library.tracks.size() - 1).title);
        assertEquals(mp3.getPath(), this.app.library.tracks.get(this.app.library.tracks.size() - 1).path);
        // Handing the converter's result code back to the main screen makes it reload; the tracks
        // page then has the two songs plus the MP3.
        shadowOf(this.main).receiveResult(asked.intent, shadowOf(converter).getResultCode(), null);
        idle();
        assertEquals("the main screen lists the converted track", 3, this.main.pages.getRenderer(false, 3).adapter.items.size());

        final File text = new File(this.app.getCacheDir(), "notes.wav");
        Songs.write(text, 0);
        // Opening a FileOutputStream truncates the file, leaving an empty file with a .wav name.
        new java.io.FileOutputStream(text).close();
        final java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        paths.add(text.getPath());
        final AudioConverterActivity failing = Robolectric.buildActivity(AudioConverterActivity.class,
                new Intent(this.main, AudioConverterActivity.class).putStringArrayListExtra("paths", paths)).setup().get();
        failing.findViewById(R.id.convert_button).performClick();
        waitFor(() -> failing.progressText.getText().toString().equals(failing.getString(R.string.converted)));
        // The failure is expected to be reported as the error string and the file name in a toast,
        // while the progress still ends on converted.
        assertEquals(failing.getString(R.string.rrero) + ": notes.wav", ShadowToast.getTextOfLatestToast());
    }
}
