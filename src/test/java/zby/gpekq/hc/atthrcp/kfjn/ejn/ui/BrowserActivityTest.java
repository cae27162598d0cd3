/*
 * Exercises the file browser screen and the FileManager behind it under Robolectric. Setup puts
 * one song in the library, then writes a small tree into the public Music folder: a Rock folder
 * holding b.txt, a.txt of 4 bytes, c.txt of 1 byte, and tune.wav registered with
 * ShadowMediaPlayer. Modification times are set so c.txt is oldest and tune.wav newest. Tests open
 * the browser from the main screen's options menu, tap rows after laying out the ListView by hand,
 * and answer whichever dialog was shown last. They wait for background work by polling for a
 * condition or for a progress dialog to close.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.fileexplorer.action.FileManager;
import app.player.license.LicenseManager;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.PagerHostActivity;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest
{
    private App app;
    private MainActivity main;
    private File music;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3");
        // This is the folder the browser opens on, as theStartFolderIsBrowsed asserts.
        this.music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        write(new File(this.music, "Rock/b.txt"), "bb");
        write(new File(this.music, "a.txt"), "aaaa");
        write(new File(this.music, "c.txt"), "c");
        // The sort mode lives on the shared LicenseManager instance, and the sort test stores mode
        // 2. Resetting it to 0 here makes every test start from the same order.
        LicenseManager.getInstance().sortMode = 0;
        Songs.write(new File(this.music, "tune.wav"), 1);
        // ShadowMediaPlayer needs media info registered for each data source, or preparing that
        // path fails. The song gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(this.music, "tune.wav").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setLastModified takes milliseconds. With these values, ordering by date gives c.txt,
        // a.txt, tune.wav.
        new File(this.music, "c.txt").setLastModified(1000000);
        new File(this.music, "a.txt").setLastModified(2000000);
        new File(this.music, "tune.wav").setLastModified(3000000);
        this.main = Host.startMainActivity(this.app);
    }

    private static void write(final File file, final String text) throws IOException {
        // Creates Rock/ when the file lies inside it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    private static void waitFor(final BooleanSupplier done) throws InterruptedException {
        Host.waitFor(150, done);
    }

    /** The main screen's options item, then its Files entry. */
    private BrowserActivity open() {
        // The options item shows a PopupMenu of screens, and its Files entry starts the browser
        // with a plain startActivity.
        shadowOf(this.main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_files));
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(this.main).getNextStartedActivity()).setup().visible().get();
        idle();
        return browser;
    }

    private static String rows(final BrowserActivity browser) {
        // Items are printed with the current folder removed. For example, an item equal to the
        // Music path plus "/Rock" prints as "Rock", since currentPath ends with "/".
        return String.valueOf(browser.browser.adapter.items).replace(browser.browser.currentPath(), "");
    }

    @Test
    public void theStartFolderIsBrowsed() throws Exception {
        final BrowserActivity browser = open();
        assertEquals(this.music.getPath() + "/", browser.browser.currentPath());
        // The default order puts folders first, then files by name.
        assertEquals("[Rock, a.txt, c.txt, tune.wav]", rows(browser));
        assertEquals(browser.browser.currentPath(), ((TextView)browser.findViewById(R.id.path_label)).getText().toString());
        // Row 0 is the Rock folder. Clicking it with no view is enough to enter it.
        browser.listView.performItemClick(null, 0, 0);
        assertEquals(this.music.getPath() + "/Rock/", browser.browser.currentPath());
        assertEquals("[b.txt]", rows(browser));
        // The back button returns to the parent folder.
        browser.findViewById(R.id.fex_back_button).performClick();
        assertEquals(this.music.getPath() + "/", browser.browser.currentPath());
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    private static void tap(final BrowserActivity browser, final String name) {
        // Laying out the list creates its row views. getChildAt counts only the visible rows, so
        // the adapter position is shifted by the first visible position.
        browser.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        browser.listView.layout(0, 0, 480, 800);
        final int position = browser.browser.adapter.positionOf(name);
        browser.listView.performItemClick(browser.listView.getChildAt(position - browser.listView.getFirstVisiblePosition()), position, 0);
    }

    /**
     * Entries ending in "/" become empty folder entries. Every other entry holds its own name as
     * its content.
     */
    private static void zip(final File zip, final String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (final String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes());
                }
                out.closeEntry();
            }
        }
    }

    @Test
    public void aSongPlaysAZipIsExtractedAndOtherFilesOpenInTheirViewer() throws Exception {
        // The "../evil.txt" entry points outside the target folder. The assertion after extraction
        // checks that nothing lands in Music's parent.
        zip(new File(this.music, "pack.zip"), "docs/", "docs/x.txt", "y.txt", "../evil.txt");
        write(new File(this.music, "notes.qqq"), "?");
        final BrowserActivity browser = open();
        tap(browser, "tune.wav");
        // Tapping a wav starts it playing and opens PagerHostActivity.
        waitFor(() -> this.app.playerService.isPlaying());
        assertEquals(PagerHostActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        tap(browser, "pack.zip");
        // Tapping a zip asks first; its positive button starts extraction.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test treats docs/y.txt appearing as extraction being finished, then checks the other
        // entries.
        waitFor(() -> new File(this.music, "docs/y.txt").exists());
        assertTrue(new File(this.music, "docs/x.txt").exists());
        assertFalse("no entry leaves the folder", new File(this.music.getParentFile(), "evil.txt").exists());

        // A text file is opened with ACTION_VIEW through a content URI rather than a file URI.
        tap(browser, "a.txt");
        waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        final Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        tap(browser, "notes.qqq");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(dialog().getListView()).performItemClick(2);
        idle();
        assertEquals("text/*", shadowOf(browser).getNextStartedActivity().getType());
    }

    @Test
    public void theFolderIsSortedAsChosenAndSearched() throws Exception {
        final BrowserActivity browser = open();
        // Item 2 of the sort list orders folders first, then files from smallest to largest (c.txt
        // 1 byte, a.txt 4 bytes). The choice is stored under "sort_mode".
        browser.findViewById(R.id.fex_sort_button).performClick();
        shadowOf(dialog().getListView()).performItemClick(2);
        idle();
        assertEquals("folders first, then the smallest file", "[Rock, c.txt, a.txt, tune.wav]", rows(browser));
        assertEquals(2, LicenseManager.getInstance().store.getInt("sort_mode", -1));

        // The search button puts a panel into search_container. "B.T" matches only b.txt, whatever
        // the case.
        browser.findViewById(R.id.fex_searh_button).performClick();
        final View panel = ((android.view.ViewGroup)browser.findViewById(R.id.search_container)).getChildAt(0);
        ((EditText)panel.findViewById(R.id.search_query)).setText("B.T");
        final ListView results = panel.findViewById(R.id.listView);
        // The search runs in the background, so the result count is polled.
        waitFor(() -> results.getAdapter().getCount() == 1);
        final View found = results.getAdapter().getView(0, null, results);
        assertEquals("b.txt", ((TextView)found.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(this.music.getPath() + "/Rock/", ((TextView)found.findViewById(android.R.id.text2)).getText().toString());
        // Choosing a result opens its folder with the found file selected at row 0 and drawn
        // activated.
        shadowOf(results).performItemClick(0);
        idle();
        assertEquals(this.music.getPath() + "/Rock/", browser.browser.currentPath());
        assertEquals(0, browser.browser.adapter.selectedPosition);
        assertTrue("the found file shows as selected", browser.browser.adapter.getView(0, null, browser.listView).isActivated());
        // Back clears the selection and hides the search panel.
        browser.findViewById(R.id.fex_back_button).performClick();
        assertFalse(browser.browser.adapter.getView(0, null, browser.listView).isActivated());
        assertEquals(View.GONE, browser.findViewById(R.id.search_container).getVisibility());
    }

    /** Until the browser's background task is done. */
    private static void settle() throws InterruptedException {
        idle();
        // Done once the latest dialog is no ProgressDialog or is no longer showing.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void longPressMenu(final BrowserActivity browser, final String name, final int entry) {
        // The long-click listener is called directly with no view, and opens a list of actions. As
        // the calls below use them, entry 1 deletes, 2 renames, 4 moves, 5 compresses and 6
        // shares.
        browser.listView.getOnItemLongClickListener().onItemLongClick(browser.listView, null, browser.browser.adapter.positionOf(name), 0);
        shadowOf(dialog().getListView()).performItemClick(entry);
        idle();
    }

    @Test
    public void filesAreMadeCopiedMovedRenamedCompressedAndDeleted() throws Exception {
        final BrowserActivity browser = open();
        // The create-folder dialog's edit view is browser.dialog.view. Rock already exists, so it
        // is refused with the folder_exists toast.
        browser.findViewById(R.id.fex_createfolder_button).performClick();
        ((EditText)browser.dialog.view).setText("Rock");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("an existing name is refused", this.app.getString(R.string.folder_exists), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        browser.findViewById(R.id.fex_createfolder_button).performClick();
        ((EditText)browser.dialog.view).setText("Jazz");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(this.music, "Jazz").isDirectory());

        // In multiselect mode, taps mark files instead of opening them. Jazz is still entered
        // after the copy button is pressed, and paste copies there. a.txt staying in place shows
        // it was a copy.
        browser.findViewById(R.id.fex_multiselect_button).performClick();
        tap(browser, "a.txt");
        tap(browser, "c.txt");
        browser.findViewById(R.id.fex_hidden_copy).performClick();
        tap(browser, "Jazz");
        browser.findViewById(R.id.paste_button).performClick();
        settle();
        assertTrue(new File(this.music, "Jazz/c.txt").exists());
        assertTrue(new File(this.music, "Jazz/a.txt").exists());
        assertTrue(new File(this.music, "a.txt").exists());
        browser.findViewById(R.id.fex_back_button).performClick();

        // A move followed by paste in Rock leaves no c.txt behind.
        longPressMenu(browser, "c.txt", 4);
        tap(browser, "Rock");
        browser.findViewById(R.id.paste_button).performClick();
        settle();
        assertTrue(new File(this.music, "Rock/c.txt").exists());
        assertFalse(new File(this.music, "c.txt").exists());
        browser.findViewById(R.id.fex_back_button).performClick();

        longPressMenu(browser, "a.txt", 2);
        ((EditText)browser.dialog.view).setText("d.txt");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(new File(this.music, "d.txt").exists());
        assertFalse(new File(this.music, "a.txt").exists());

        // Compressing a folder writes Rock.zip beside it.
        longPressMenu(browser, "Rock", 5);
        settle();
        assertTrue(new File(this.music, "Rock.zip").exists());

        // Delete asks first. The negative button keeps the folder; the positive one removes it.
        longPressMenu(browser, "Jazz", 1);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue("delete asks first", new File(this.music, "Jazz").exists());
        longPressMenu(browser, "Jazz", 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(this.music, "Jazz").exists());

        // Sharing starts an ACTION_CHOOSER activity.
        longPressMenu(browser, "d.txt", 6);
        waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());
    }

    @Test
    public void aFolderIsChosenForItsCaller() {
        // With these "purp" and "CH_T" extras, the browser shows action_label. Clicking it returns
        // the current folder under "cd" and stores it under "d_path".
        final Intent choose = new Intent(this.main, BrowserActivity.class).putExtra("purp", 2).putExtra("CH_T", R.id.dnHolder);
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, choose).setup().get();
        assertEquals(View.VISIBLE, browser.actionLabel.getVisibility());
        browser.findViewById(R.id.action_label).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(browser.browser.currentPath(), shadowOf(browser).getResultIntent().getStringExtra("cd"));
        assertEquals(browser.browser.currentPath(), LicenseManager.getInstance().store.getString("d_path", null));
    }

    @Test
    public void theFileManagersRules() throws Exception {
        final FileManager files = new FileManager();
        // createDirectory returns -2 for a name that exists. It returns -1 for an empty name or a
        // parent folder that does not exist.
        assertEquals(-2, files.createDirectory(null, this.music.getPath(), "Rock"));
        assertEquals(-1, files.createDirectory(null, this.music.getPath(), ""));
        assertEquals("a folder that is gone takes none", -1, files.createDirectory(null, new File(this.music, "Gone").getPath(), "Rock"));
        // Copying a.txt twice into Rock makes the second copy a(COPY).txt, so no file is
        // overwritten.
        files.copyTo(new File(this.music, "a.txt").getPath(), new File(this.music, "Rock").getPath() + "/", null);
        files.copyTo(new File(this.music, "a.txt").getPath(), new File(this.music, "Rock").getPath() + "/", null);
        assertEquals("[Rock/a(COPY).txt, Rock/a.txt, Rock/b.txt]", String.valueOf(listed(new File(this.music, "Rock"))));
        // deleteFile returns 0 here and removes the folder along with its files.
        assertEquals(0, files.deleteFile(new File(this.music, "Rock").getPath(), null));
        assertFalse(new File(this.music, "Rock").exists());

        // Rock is gone now, so only the three files are listed. The path keeps the trailing slash
        // the browser uses. Mode 1 orders by date, oldest first, and mode 2 by size, smallest
        // first.
        files.currentPath = this.music.getPath() + "/";
        final String[] orders = {"[a.txt, c.txt, tune.wav]", "[c.txt, a.txt, tune.wav]", "[c.txt, a.txt, tune.wav]", "[a.txt, c.txt, tune.wav]"};
        for (int mode = 0; mode < orders.length; mode++) {
            files.sortMode = mode;
            assertEquals("sort mode " + mode, orders[mode], String.valueOf(files.loadEntries()));
        }
        // Moving c.txt's time to 4000000 makes it the newest, so mode 1 now lists it last.
        new File(this.music, "c.txt").setLastModified(4000000);
        files.sortMode = 1;
        assertEquals("[a.txt, tune.wav, c.txt]", String.valueOf(files.loadEntries()));
    }

    private static ArrayList<String> listed(final File folder) {
        final ArrayList<String> names = new ArrayList<>();
        // folder.list gives no set order, so the names are sorted through a TreeSet.
        for (final String name : new java.util.TreeSet<>(java.util.Arrays.asList(folder.list()))) {
            names.add(folder.getName() + "/" + name);
        }
        return names;
    }
}
