/*
 * Checks the equalizer and gain settings panel of the main screen. Setup puts one song on the
 * device and starts the app up to its visible main screen. Each test then programs the player's
 * equalizer as a device would, opens the panel through the options popup, and drives its preset
 * spinner, band buttons and gain bar with its confirm dialog. Results are read back from the
 * equalizer, the panel's labels, the settings store and the player, so a chosen value has to reach
 * each of them.
 */
package app.player.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.base.main.engine.ffmpeg.FfmpegEngine;
import app.player.ui.audio.effects.equalizer.Equalizer;
import mediastore.Host;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsScreenTest
{
    private App app;
    private MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3");
        this.main = Host.startMainActivity(this.app);
    }

    /** The device's part: its equalizer offers three presets and five bands from -15 to +15 dB. */
    private Equalizer deviceEqualizer() {
        final Equalizer equalizer = this.app.playerService.player.getEqualizer(true);
        equalizer.setParameter(7, (short)3);
        equalizer.setParameter(new int[]{1}, new short[]{-1500, 1500});
        // Levels are in hundredths of a dB, as the labels show: band b gets b*300-600, so band 0
        // is -600 (-6.0 dB) and band 4 is +600 (+6.0 dB).
        for (int band = 0; band < 5; band++) {
            equalizer.setParameter(new int[]{2, band}, new short[]{(short)(band * 300 - 600)});
        }
        return equalizer;
    }

    /** The main screen's options item, then its Equalizer entry. */
    private View openPanel() {
        shadowOf(this.main).clickMenuItem(R.id.action_servmenu);
        final PopupMenu screens = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the Equalizer item, as a tap on it would.
        shadowOf(screens).getOnMenuItemClickListener().onMenuItemClick(screens.getMenu().findItem(R.id.menu_equalizer));
        idle();
        // The idle above lets the panel build before its view is returned.
        return this.main.settingsScreen.view;
    }

    private static String label(final View panel, final int band) {
        // Each band is a row inside equalizer_bands; the row's first child is its level label and
        // its third child, clicked below, is the +1 button.
        return ((TextView)((LinearLayout)((LinearLayout)panel.findViewById(R.id.equalizer_bands)).getChildAt(band)).getChildAt(0)).getText().toString();
    }

    @Test
    public void aChosenPresetIsAppliedStoredAndUsedAgain() {
        final Equalizer equalizer = deviceEqualizer();
        final View panel = openPanel();
        assertEquals("the panel opens on the equalizer's levels", "-6.0 dB", label(panel, 0));
        final Spinner presets = panel.findViewById(R.id.equalizer_presets);
        assertEquals(3, presets.getCount());
        // Choosing position 1 applies preset 1 to the equalizer, hides the save button and stores
        // 1 under eqp in the settings.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, 1, 1);
        idle();
        assertEquals(1, equalizer.getCurrentPreset());
        assertEquals("-6.0 dB", label(panel, 0));
        assertEquals("+6.0 dB", label(panel, 4));
        assertEquals(View.GONE, panel.findViewById(R.id.save_preset).getVisibility());
        assertEquals(1, this.main.settings.store.getInt("eqp", -1));

        ((LinearLayout)((LinearLayout)panel.findViewById(R.id.equalizer_bands)).getChildAt(0)).getChildAt(2).performClick();
        idle();
        // -600 plus 100 gives -500, shown as -5.0 dB.
        assertEquals("+1 raises the band by one dB", -500, equalizer.getBandLevel((short)0));
        assertEquals("-5.0 dB", label(panel, 0));

        // resetPlayer builds a new engine, and its equalizer starts on the stored preset.
        this.app.playerService.resetPlayer();
        assertEquals("a new engine takes the stored preset", 1, this.app.playerService.player.getEqualizer(false).getCurrentPreset());
        this.app.playerService.player.release();
        // With the player released there is no equalizer, so choosing position 2 leaves the saved
        // preset at 1.
        presets.getOnItemSelectedListener().onItemSelected(presets, null, 2, 2);
        assertEquals("without an equalizer nothing changes", 1, this.main.settings.equalizerPreset);
    }

    private void changeGain(final View panel, final int gain, final int button) {
        final SeekBar bar = panel.findViewById(R.id.volume_gain);
        // Setting the progress alone confirms nothing; ending the touch brings up the dialog, and
        // the button clicked there decides.
        bar.setProgress(gain);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void aChangedGainIsSavedForTheEngineOrReset() {
        deviceEqualizer();
        final View panel = openPanel();
        changeGain(panel, 6, AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, this.main.settings.systemGain, 0);
        assertEquals(6, this.main.settings.store.getFloat("sys_le_gaine", 0), 0);
        // A gain of 6 reaches the player's loudness as a target of 600.
        assertEquals("the player applies it", 600, this.app.playerService.player.loudness.getTargetGain(), 0);

        // Cancelling at 9 keeps the saved 6, clears gainApplied and pendingGain, and moves the bar
        // back to 6.
        changeGain(panel, 9, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(6, this.main.settings.systemGain, 0);
        assertFalse(this.main.gainApplied);
        assertEquals(-1, this.main.pendingGain, 0);
        assertEquals(6, ((SeekBar)panel.findViewById(R.id.volume_gain)).getProgress());

        this.app.playerService.player.release();
        // Gains are kept per engine: with the ffmpeg engine a new value goes to ffmpegGain under
        // its own key, while systemGain stays 6.
        this.app.playerService.player.create(FfmpegEngine.ID);
        changeGain(panel, 4, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, this.main.settings.ffmpegGain, 0);
        assertEquals(4, this.main.settings.store.getFloat("FFMPG_LE", 0), 0);
        assertEquals(6, this.main.settings.systemGain, 0);
    }
}
