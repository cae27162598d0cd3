/*
 * Runnable that refreshes one equalizer band's gain label. It reads the band's target gain and
 * passes it to MainActivity.updateGainLabel along with its seek bar, its label and a unit suffix.
 * It holds only references and reads the gain when run, so the label shows the value at that
 * moment, not at construction.
 */
package app.player.ui;

import android.widget.TextView;

import com.zz.invenio.carmen.R;

import app.player.ui.audio.effects.gain.VolumeCalculator;
import shared.support.util.common.CommonUtils;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.widget.CustomSeekBar;

public final class GainLabelUpdater implements Runnable {
    public final MainActivity activity;
    public final CustomSeekBar seekBar;
    public final TextView gainLabel;
    public final VolumeCalculator band;

    public GainLabelUpdater(final MainActivity activity, final CustomSeekBar seekBar, final TextView gainLabel, final VolumeCalculator band) {
        this.activity = activity;
        this.seekBar = seekBar;
        this.gainLabel = gainLabel;
        this.band = band;
    }
    
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // The suffix begins with a space, so the localized dB unit is separated from the number.
        activity.updateGainLabel(this.seekBar, this.gainLabel, this.band.getTargetGain(), CommonUtils.newBuilder(" ").append(activity.getLocalizedString(R.string.db)).toString(), true);
    }
}
