/*
 * Drives the tag editor through the main screen under Robolectric. Each test starts from a device
 * holding three generated audio files, and the Morning file gets title, artist, album, composer
 * and lyrics written by jaudiotagger before the main activity starts. Tests reach the editor as a
 * user would, through a track row's popup menu. They then build the editor from the intent the
 * main activity started and wait until its progress field is cleared. Assertions check the
 * editor's fields, the tags as jaudiotagger reads them back from disk, the app's library counts,
 * and the main screen's rows once the editor's result is handed back.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.tageditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zz.invenio.carmen.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import lib.media.player.shared.common.base.tags.Tagger;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagEditorActivityTest
{
    private App app;
    private MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3", "Music/Evening/Ana/Light/2", "Download/Rain/Ben/Weather/4");
        new Tagger();
        // Music/Morning.wav under the app's external files folder is the file the first
        // putOnDevice entry produced. Its tags are rewritten so the editor has every field to
        // show, composer and lyrics included.
        final AudioFile morning = AudioFileIO.read(new File(this.app.getExternalFilesDir(null), "Music/Morning.wav"));
        // A generated file may carry no tag yet, so one is created and attached rather than read
        // as null.
        final Tag tag = morning.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "Morning");
        tag.setField(FieldKey.ARTIST, "Ana");
        tag.setField(FieldKey.ALBUM, "Light");
        tag.setField(FieldKey.COMPOSER, "Dora");
        tag.setField(FieldKey.LYRICS, "la la");
        // The tags are committed before the main activity starts, so anything the app reads while
        // starting sees these values.
        morning.commit();
        this.main = Host.startMainActivity(this.app);
    }

    /**
     * Used wherever the code under test finishes its work on another thread; the condition is
     * polled through Host.waitFor.
     */
    private static void waitFor(final BooleanSupplier done) throws InterruptedException {
        Host.waitFor(150, done);
    }

    private RecyclerView tracks() {
        // Page 3 is the tracks page in these tests. It is switched to without smooth scrolling,
        // and the main looper is idled so the page's renderer exists before it is asked for.
        this.main.pager.setCurrentItem(3, false);
        idle();
        final RecyclerView list = this.main.pages.getRenderer(false, 3).list;
        // The list is measured at 480x800 and laid out by hand. Without this, the RecyclerView
        // binds no rows and getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void chooseFromRowMenu(final int row, final int item) {
        // The row's _settings view opens a PopupMenu, which ShadowPopupMenu records. The menu's
        // click listener is then called directly with the chosen item.
        tracks().getChildAt(row).findViewById(R.id._settings).performClick();
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** The tracks page's row menu, "tag edit", then the editor once its tags are read. */
    private ActivityController<TagEditorActivity> open(final int row) throws Exception {
        // Row 1 of the tracks page is the Morning file, as the first test's field assertions
        // confirm.
        chooseFromRowMenu(row, R.id.menu_tag_edit);
        final ShadowActivity.IntentForResult started = shadowOf(this.main).getNextStartedActivityForResult();
        // The editor must be started for a result with request code 11, which is what lets the
        // main activity take its result back later.
        assertEquals(11, started.requestCode);
        // Robolectric only records the started intent, so the editor is built from it explicitly
        // and driven through create, start, resume and visible.
        final ActivityController<TagEditorActivity> controller = Robolectric.buildActivity(TagEditorActivity.class, started.intent).setup().visible();
        final TagEditorActivity editor = controller.get();
        // Per the doc comment, progress turns null once the tags are read. Reading the fields
        // before then would see empty text.
        waitFor(() -> editor.progress == null);
        return controller;
    }

    private static AlertDialog dialog() {
        idle();
        // Idling first lets any posted show call run, so the latest dialog is the one just opened.
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private static Tag tagsOf(final String path) throws Exception {
        // The file is read from disk afresh, so assertions see what was committed rather than the
        // editor's copy in memory.
        return AudioFileIO.read(new File(path)).getTag();
    }

    @Test
    public void theEditorShowsTheFilesTagsAndLyrics() throws Exception {
        final TagEditorActivity editor = open(1).get();
        assertEquals("Morning", editor.titleField.getText().toString());
        assertEquals("Ana", editor.artistField.getText().toString());
        assertEquals("Light", editor.albumField.getText().toString());
        assertEquals("Dora", editor.composerField.getText().toString());
        assertEquals("la la", editor.lyricsText.getText().toString());
        // On opening, the editor shows a dialog whose message is this resource. Only one track is
        // titled Morning, so it reads "no other track of that title".
        assertEquals("no other track of that title", editor.getString(R.string.mtpic_igdth_lauaecnak_dosg_), ((TextView)dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void savedTagsReachTheFileAndTheLibrary() throws Exception {
        // Tapping row 1 first starts Morning playing, so saving has to deal with a file in use;
        // the assertion after the save checks playback has stopped.
        tracks().getChildAt(1).performClick();
        idle();
        final TagEditorActivity editor = open(1).get();
        editor.titleField.setText("Dawn");
        editor.artistField.setText("Ben");
        editor.albumField.setText("Sky");
        editor.findViewById(R.id.save).performClick();
        // Saving completes on another thread, and the result code turns RESULT_OK when it is done.
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        assertFalse("the playing file was let go first", this.app.playerService.isPlaying());
        final Track track = this.app.library.getTrack(editor.filePath);
        final Tag tags = tagsOf(editor.filePath);
        assertEquals("Dawn", tags.getFirst(FieldKey.TITLE));
        assertEquals("Sky", tags.getFirst(FieldKey.ALBUM));
        assertEquals("Ben", track.artist);
        // Ben already exists at artists index 1 through Rain, so the retagged track joins that
        // artist and its count rises to 2.
        assertEquals("the existing artist takes the track", this.app.library.artists.get(1).id, track.artistId);
        assertEquals(2, this.app.library.artists.get(1).count);
        // Light held Morning and Evening, so Evening stays behind with a count of 1. Sky is added
        // as a second album with an id different from Light's.
        assertEquals("the old album keeps its other track", 1, this.app.library.albums.get(0).count);
        assertEquals("a new album with an id of its own", "Sky", this.app.library.albums.get(1).name);
        assertEquals(1, this.app.library.albums.get(1).count);
        assertTrue(this.app.library.albums.get(1).id != this.app.library.albums.get(0).id);

        // The result is delivered against the intent the main activity started, so it matches the
        // pending request and the tracks page reloads to show the new title.
        shadowOf(this.main).receiveResult(editor.getIntent(), Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("Dawn", ((TextView)tracks().getChildAt(1).findViewById(R.id.upper_text)).getText().toString());
    }

    @Test
    public void aPickedCoverIsSavedAndCancelChangesNothing() throws Exception {
        final TagEditorActivity editor = open(1).get();
        // The cover button shows a confirm dialog. Its negative button only dismisses it; its
        // positive button starts an image pick.
        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog().isShowing());
        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // Other started-for-result intents can be queued ahead of the pick, so they are skipped
        // until the one with request code 147 is found.
        while (pick.requestCode != 147) {
            pick = shadowOf(editor).getNextStartedActivityForResult();
        }
        final File image = new File(editor.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG is enough to be a decodable picture for the editor.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked image is decoded off the main thread. Saving before coverBitmap is set would
        // write no artwork.
        waitFor(() -> editor.coverBitmap != null);
        editor.findViewById(R.id.save).performClick();
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        assertNotNull(tagsOf(editor.filePath).getFirstArtwork());
    }

    @Test
    public void lyricsAreEditedSavedAndShownFromTheMainScreen() throws Exception {
        // Row 0 is Evening, whose file has no lyrics, so the lyrics dialog shows the "none"
        // resource.
        chooseFromRowMenu(0, R.id.menu_lyrics);
        assertEquals("none", this.main.getString(R.string.tyeacaarn_ibsoilvll_), ((TextView)dialog().findViewById(android.R.id.message)).getText().toString());
        final TagEditorActivity editor = open(1).get();
        // The lyrics dialog's edit view is exposed as editor.dialog.view; its positive button
        // copies the text into lyricsText.
        editor.findViewById(R.id.lyrics_add).performClick();
        ((EditText)editor.dialog.view).setText("la la la");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("la la la", editor.lyricsText.getText().toString());
        editor.findViewById(R.id.save).performClick();
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        // After the save, the main screen's lyrics entry for the edited row shows the new text.
        chooseFromRowMenu(1, R.id.menu_lyrics);
        assertEquals("la la la", ((TextView)dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aTrackOfTheSameTitleIsRecommended() throws Exception {
        // Tracks index 2 is Rain by Ben. Both its file tag and its library title become Morning,
        // so the editor for Morning finds exactly one other track with that title.
        final MediaItem rain = this.app.library.tracks.get(2);
        final AudioFile file = AudioFileIO.read(new File(rain.path));
        file.getTagOrCreateAndSetDefault().setField(FieldKey.TITLE, "Morning");
        file.commit();
        rain.title = "Morning";
        final TagEditorActivity editor = open(1).get();
        waitFor(() -> editor.recommendations != null);
        assertEquals(1, editor.recommendations.size());
        assertEquals("Ben", editor.recommendations.get(0).artist);
        // The recommendation list is laid out by hand at 72 pixels high so its first row exists
        // and can be clicked.
        editor.recommendedList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY));
        editor.recommendedList.layout(0, 0, 480, 72);
        editor.recommendedList.getChildAt(0).performClick();
        final AlertDialog offer = dialog();
        // The offer dialog keeps track_holder hidden. Only the artist box is ticked, so only the
        // artist is copied and the album stays Light.
        assertEquals(View.GONE, offer.findViewById(R.id.track_holder).getVisibility());
        ((CheckBox)offer.findViewById(R.id.chbArtist)).setChecked(true);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ben", editor.artistField.getText().toString());
        assertEquals("Light", editor.albumField.getText().toString());
    }

    @Test
    public void editsSurviveTheScreenBeingMadeAgain() throws Exception {
        final ActivityController<TagEditorActivity> controller = open(1);
        controller.get().artistField.setText("Cleo");
        // recreate destroys and rebuilds the activity, so the edited artist survives only through
        // saved instance state.
        controller.recreate();
        assertEquals("Cleo", controller.get().artistField.getText().toString());
    }

    @Test
    public void loadTellsAFileThatIsNoAudioFromOneThatIsMissing() throws Exception {
        final File text = new File(this.app.getCacheDir(), "notes.wav");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a sound".getBytes());
        }
        final Tagger tagger = new Tagger();
        // load returns 1 for a file that exists but is no audio, and 2 for a path that does not
        // exist.
        assertEquals(1, tagger.load(text.getPath()));
        assertEquals(2, tagger.load(new File(this.app.getCacheDir(), "gone.wav").getPath()));
        // Here the editor is started directly with a "path" extra instead of through the row menu.
        final TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class, new Intent().putExtra("path", text.getPath())).setup().get();
        // With an unreadable file, the editor must end up without its artist field.
        waitFor(() -> editor.findViewById(R.id.tag_artist) == null);
    }
}
