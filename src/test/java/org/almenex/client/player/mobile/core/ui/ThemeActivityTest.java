/*
 * Robolectric tests for the theme screen, reached from the main screen's popup menu, covering a
 * preset choice, an edited primary colour, an own picture cropped to a square, and a crop that
 * fails. Each test gets a fresh main screen from startTheApp, and open() must come after it
 * because it clicks that screen's menu and builds the theme screen from the intent the main screen
 * started. The asserts read the result in three places: the App's theme object, the "theme" and
 * "settings" shared preferences, and Preferences.
 */
package org.almenex.client.player.mobile.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import app.player.prefs.Preferences;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest
{
    private App app;
    private MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        // One song is put on the device before the main screen starts, so the first test has
        // library.tracks.get(0) to open.
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3");
        this.main = Host.startMainActivity(this.app);
    }

    /** The main screen's options item, then its Theme entry. */
    private ThemeActivity open() {
        shadowOf(this.main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_theme));
        // The theme screen must be started for a result. The preset test later answers the main
        // screen with RESULT_OK, as the theme screen would on closing.
        final ShadowActivity.IntentForResult started = shadowOf(this.main).getNextStartedActivityForResult();
        assertEquals(MainActivity.THEME_REQUEST, started.requestCode);
        // The activity is built from the started intent so it gets whatever the main screen put in
        // it. visible() attaches its window, so clicks and later layout work.
        final ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, started.intent).setup().visible().get();
        idle();
        return theme;
    }

    @Test
    public void aPresetThemeIsChosenAndTheMainScreenFollows() {
        this.main.openItem(this.app.library.tracks.get(0));
        idle();
        final ThemeActivity theme = open();
        theme.themeSpinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Position 5 and id 5 are passed straight to the listener. The asserts expect this preset
        // to be dark, to be stored as "index" in the "theme" preferences, and to switch the app to
        // the dark NoActionBar style.
        theme.themeSpinner.getOnItemSelectedListener().onItemSelected(theme.themeSpinner, null, 5, 5);
        idle();
        assertEquals(5, this.app.theme.themeIndex);
        assertTrue(this.app.theme.isDark());
        assertEquals(5, this.app.getSharedPreferences("theme", 0).getInt("index", -1));
        assertEquals(R.style.AppTheme_NoActionBar_Dark, this.app.getThemeResId());
        // The result goes back to the main screen as if the theme screen had finished. The main
        // screen is then expected to recreate itself, so it is both destroyed and changing
        // configuration.
        shadowOf(this.main).receiveResult(new Intent(this.main, ThemeActivity.class), Activity.RESULT_OK, null);
        idle();
        assertTrue("the main screen is made again", this.main.isChangingConfigurations() && this.main.isDestroyed());
        // A new MainActivity is built to check which theme a main screen starts with after the
        // change.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final android.util.TypedValue background = new android.util.TypedValue();
        again.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // Resolving colorBackground with resolveRefs true gives the colour itself, which the dark
        // style sets to 0xFF121212.
        assertEquals("the theme screen's dark background", 0xFF121212, background.data);
        assertEquals(this.app.theme.backgroundColor, ((android.graphics.drawable.ColorDrawable)again.findViewById(R.id.player_layout).getBackground()).getColor());
    }

    @Test
    public void theColoursAreEditedAndTheThemeBecomesTheUsersOwn() {
        final ThemeActivity theme = open();
        theme.findViewById(R.id.primary_color_holder).performClick();
        // Clicking the primary colour holder puts an editor panel into contentHolder. In that
        // panel, child 1 is the SeekBar being moved and the last child is the button that applies
        // the edit.
        final LinearLayout panel = (LinearLayout)theme.contentHolder.getChildAt(0);
        assertEquals(View.VISIBLE, theme.contentHolder.getVisibility());
        ((SeekBar)panel.getChildAt(1)).setProgress(255);
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        idle();
        assertEquals(0xFFFFE7F6, this.app.theme.primaryColor);
        // After any colour edit, the test expects type 6 instead of the preset's type, and the new
        // colour in the "primary" preference.
        assertEquals(6, this.app.theme.type);
        assertEquals(0xFFFFE7F6, this.app.getSharedPreferences("theme", 0).getInt("primary", 0));
    }

    @Test
    public void anOwnPictureIsCroppedToASquareAndBecomesTheBackground() throws Exception {
        final ThemeActivity theme = open();
        theme.findViewById(R.id.holder).performClick();
        final RecyclerView choices = theme.colorPanel.view.findViewById(R.id.background_list);
        // A RecyclerView creates no child rows until it is measured and laid out. The 480 by 72
        // pass here lets getChildAt(0), the entry for an own picture, be clicked.
        choices.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY));
        choices.layout(0, 0, 480, 72);
        choices.getChildAt(0).performClick();
        final ShadowActivity.IntentForResult pick = shadowOf(theme).getNextStartedActivityForResult();
        // 147 is the request code the picture chooser is started with. The failed-crop test feeds
        // the same code back by hand.
        assertEquals(147, pick.requestCode);
        final File picture = new File(theme.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 by 200 PNG is written to the cache as the picked picture, so cropping it to a
            // square has something to remove.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(theme).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        final ShadowActivity.IntentForResult crop = shadowOf(theme).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // Creating the cropper from the crop intent alone is enough for it to set RESULT_OK, which
        // is asserted before that result is handed back to the theme screen.
        final CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(theme).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        idle();
        final Bitmap cropped = BitmapFactory.decodeFile(new File(this.app.getFilesDir(), "background").getPath());
        // Cropping to a square keeps the shorter side: 300 by 200 becomes 200 by 200, saved as
        // "background" in the files directory.
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        // The background image id is -1 both in Preferences and in the "settings" preferences.
        // That value marks the background as the user's own file rather than a bundled one.
        assertEquals(-1, Preferences.getInstance().backgroundImageId);
        assertEquals(-1, this.app.getSharedPreferences("settings", 0).getInt("background", 0));
        assertNotNull(theme.colorPanel.largePreview.getDrawable());

        // The first back press only closes the open panel and sets RESULT_OK. The second one
        // finishes the screen.
        theme.onBackPressed();
        assertEquals("back closes the panel first", View.GONE, theme.contentHolder.getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(theme).getResultCode());
        theme.onBackPressed();
        assertTrue(theme.isFinishing());
    }

    @Test
    public void aFailedCropIsAnsweredWithItsError() {
        final ThemeActivity theme = open();
        // The id is read before the failed crop so it can be compared afterwards.
        final int background = Preferences.getInstance().backgroundImageId;
        theme.findViewById(R.id.holder).performClick();
        // none.png is never written, so the cropper started from this result has no picture to
        // load. It answers with result code 204 and an error in its ActivityResult.
        theme.onActivityResult(147, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(theme.getCacheDir(), "none.png"))));
        final CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, shadowOf(theme).getNextStartedActivityForResult().intent).create().get();
        assertEquals(204, shadowOf(cropper).getResultCode());
        final CropImage.ActivityResult result = shadowOf(cropper).getResultIntent().getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
        assertNotNull(result.getError());
        // The error result is fed back under the crop request code 203. The background setting
        // must not change.
        theme.onActivityResult(203, 204, shadowOf(cropper).getResultIntent());
        assertEquals("the background stays", background, Preferences.getInstance().backgroundImageId);
    }
}
