/*
 * Builds and shows the equalizer and volume panel as a dialog. When the player has an equalizer,
 * show adds one row per band: a label, a seek bar and a "+1" button. It then fills a preset
 * spinner. A gain bar is always set up. Releasing that bar asks whether to keep the new gain; the
 * value waits in the activity's pendingGain until the Save or Reset listener acts. Closing the
 * dialog either way triggers a refresh.
 */
package app.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import app.player.dialog.AlertDialogBuilder;
import app.player.ui.audio.effects.equalizer.Equalizer;
import app.player.ui.audio.effects.gain.VolumeCalculator;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.widget.CustomSeekBar;

/**
 * The main screen's equalizer and volume panel: the presets and bands of the player's equalizer,
 * and the volume gain, which is kept or dropped once changed.
 */
public class PlayerSettingsScreen
{
    public final MainActivity mainActivity;
    public View view;
    public SeekBar gainBar;

    public PlayerSettingsScreen(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void show() {
        this.view = LayoutInflater.from(this.mainActivity).inflate(R.layout.player_settings, null);
        // true creates the equalizer if none exists; null means the device offers none, and only
        // the gain part of the panel is filled.
        final Equalizer equalizer = this.mainActivity.app.playerService.player.getEqualizer(true);
        if (equalizer != null) {
            // The band level range is in millibels, and min is the lowest level, which progress 0
            // maps to.
            final short min = equalizer.getBandLevelRange()[0];
            final SeekBar[] bars = new SeekBar[equalizer.getNumberOfBands()];
            final TextView[] labels = new TextView[bars.length];
            final LinearLayout rows = this.view.findViewById(R.id.equalizer_bands);
            for (short band = 0; band < bars.length; band++) {
                final LinearLayout row = new LinearLayout(this.mainActivity);
                labels[band] = new TextView(this.mainActivity);
                final CustomSeekBar bar = new CustomSeekBar(this.mainActivity);
                bars[band] = bar;
                // One step is 100 millibels (1 dB). Example: a range of -1500..1500 gives max 30.
                bar.setMax((equalizer.getBandLevelRange()[1] - min) / 100);
                // The band and its label are copied into final locals, so each row's listener
                // captures its own band.
                final short index = band;
                final TextView label = labels[band];
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Progress is turned back into millibels. Example: with min -1500,
                        // progress 12 sets -1500 + 1200 = -300 mB.
                        equalizer.setBandLevel(index, (short)(min + progress * 100));
                        // The label update is posted to the bar's message queue, with a
                        // VolumeCalculator bound to this band.
                        bar.post(new GainLabelUpdater(PlayerSettingsScreen.this.mainActivity, bar, label, new VolumeCalculator(equalizer, index)));
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                final Button raise = new Button(this.mainActivity);
                raise.setText("+1");
                // The band index is stored as the button's tag, and the listener receives the
                // whole bar array. The tag is the only link between a button and its row's bar.
                raise.setTag(band);
                raise.setOnClickListener(new SeekBarIncrementListener(bars));
                row.addView(label);
                row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(raise);
                rows.addView(row);
            }
            // The bars and labels are handed to the activity only after every row has been built.
            this.mainActivity.showBands(equalizer, bars, labels);
            final String[] names = new String[equalizer.getNumberOfPresets()];
            for (short preset = 0; preset < names.length; preset++) {
                names[preset] = equalizer.getPresetName(preset);
            }
            final Spinner presets = this.view.findViewById(R.id.equalizer_presets);
            presets.setAdapter(new ArrayAdapter<>(this.mainActivity, R.layout.simple_list_item_1, names));
            // The stored preset is clamped into 0..names.length-1. Example: 7 with 5 presets
            // selects 4, and -1 selects 0. false turns off the selection animation.
            presets.setSelection(Math.max(0, Math.min(names.length - 1, this.mainActivity.settings.equalizerPreset)), false);
            // The listener is attached after the initial selection has been set.
            presets.setOnItemSelectedListener(new EqualizerPresetListener(this.mainActivity, this.view, bars, labels));
        }
        // This runs whether or not an equalizer exists, so the gain bar is always wired up.
        this.gainBar = this.view.findViewById(R.id.volume_gain);
        this.showGain();
        this.gainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            /** A changed gain is kept or dropped. */
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // The question is asked only when dragging ends, not at each progress step, and it
                // gets the bar's final integer progress as the gain.
                PlayerSettingsScreen.this.askToKeepGain(seekBar.getProgress());
            }
        });
        final AlertDialogBuilder panel = new AlertDialogBuilder(this.mainActivity);
        panel.setTitle(this.mainActivity.getLocalizedString(R.string.equalizer));
        panel.setView(this.view);
        this.mainActivity.showDialog(panel);
    }

    /** The gain stored for the player's engine. */
    public void showGain() {
        // The stored gain is rounded to the nearest whole step. Example: 2.6 shows as 3 and 2.4 as
        // 2.
        this.gainBar.setProgress(Math.round(this.mainActivity.app.playerService.player.getStoredGain()));
    }

    public void askToKeepGain(final float gain) {
        // The gain waits in the activity until the Save or Reset listener decides what to do with
        // it.
        this.mainActivity.pendingGain = gain;
        final AlertDialogBuilder ask = new AlertDialogBuilder(this.mainActivity);
        ask.setMessage(this.mainActivity.getLocalizedString(R.string.keep_gain));
        // A null equalizer with band -1 makes the calculator stand for the volume gain rather than
        // a band.
        ask.setPositiveButton(this.mainActivity.getLocalizedString(R.string.save), new SaveVolumeListener(this, new VolumeCalculator(null, (short)-1)));
        ask.setNegativeButton(this.mainActivity.getLocalizedString(R.string.reset), new ResetVolumeListener(this));
        // This runs on any dismissal, after Save, after Reset or on a plain close, and calls
        // RefreshOnResultListener with all-null arguments.
        ask.builder.setOnDismissListener(dialog -> new RefreshOnResultListener(this.mainActivity).onResult(null, null, null));
        this.mainActivity.showDialog(ask);
    }
}
