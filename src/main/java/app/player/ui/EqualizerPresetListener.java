/*
 * Reacts to a preset choice in the equalizer spinner. It decides which preset buttons are visible,
 * applies the preset's gains to the activity's seek bars and labels, and flags the change. In one
 * equalizer mode it also saves the chosen position. The player's equalizer is fetched on each
 * selection; when there is none, the selection is ignored entirely and nothing is flagged or
 * saved.
 */
package app.player.ui;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import app.player.license.LicenseManager;
import app.player.ui.audio.effects.equalizer.Equalizer;
import shared.support.util.common.CommonUtils;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

public class EqualizerPresetListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final View rootView;
    /**
     * The seek bars and gain labels are passed unchanged to updateEqualizerPreset, which fills
     * them for the chosen preset.
     */
    public final SeekBar[] seekBars;
    public final TextView[] gainLabels;

    public EqualizerPresetListener(final MainActivity activity, final View rootView, final SeekBar[] seekBars, final TextView[] gainLabels) {
        this.activity = activity;
        this.rootView = rootView;
        this.seekBars = seekBars;
        this.gainLabels = gainLabels;
    }

    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final BaseActivity activity = this.activity;
        final int state = MainActivity.sharedState;
        final CharSequence title = activity.getTitle();
        final Equalizer equalizer = App.instance.playerService.player.getEqualizer(false);
        if (equalizer == null) {
            return;
        }
        // In mode 1 the buttons depend on where position falls against the first custom index.
        // Equal shows save and reset; above shows reset, edit and delete; below hides all four.
        // With a first custom index of 10, position 12 shows reset, edit and delete.
        if (equalizer.getMode() == 1) {
            if (position == equalizer.getFirstCustomIndex()) {
                rootView.findViewById(R.id.save_preset).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.reset_preset).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.edit_preset).setVisibility(View.GONE);
                rootView.findViewById(R.id.delete_preset).setVisibility(View.GONE);
            } else if (position > equalizer.getFirstCustomIndex()) {
                rootView.findViewById(R.id.save_preset).setVisibility(View.GONE);
                rootView.findViewById(R.id.reset_preset).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.edit_preset).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.delete_preset).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.reset_preset).setVisibility(View.GONE);
                rootView.findViewById(R.id.save_preset).setVisibility(View.GONE);
                rootView.findViewById(R.id.edit_preset).setVisibility(View.GONE);
                rootView.findViewById(R.id.delete_preset).setVisibility(View.GONE);
            }
            // On API 21 and later, save is shown afterwards in every mode-1 case, overriding the
            // choice above, so position 12 also shows save there.
            if (Build.VERSION.SDK_INT >= 21) {
                rootView.findViewById(R.id.save_preset).setVisibility(View.VISIBLE);
            }
        } else {
            // Any mode other than 1 hides all four buttons.
            rootView.findViewById(R.id.reset_preset).setVisibility(View.GONE);
            rootView.findViewById(R.id.save_preset).setVisibility(View.GONE);
            rootView.findViewById(R.id.edit_preset).setVisibility(View.GONE);
            rootView.findViewById(R.id.delete_preset).setVisibility(View.GONE);
        }
        this.activity.updateEqualizerPreset(position, seekBars, gainLabels);
        final MainActivity activity2 = this.activity;
        // Sets bit 1 of changed while keeping the other bits, so earlier change flags survive.
        activity2.changed = (activity2.changed | 1);
        // Only mode 2 stores the position, both under the key "eqp" in the store and in
        // equalizerPreset, which keeps the saved value and the in-memory field in step.
        if (equalizer.getMode() == 2) {
            final LicenseManager manager = this.activity.settings;
            CommonUtils.putInt(manager.store, "eqp", position);
            manager.equalizerPreset = position;
        }
    }

    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
