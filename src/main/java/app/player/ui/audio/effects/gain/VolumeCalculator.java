package app.player.ui.audio.effects.gain;

import app.player.ui.audio.effects.equalizer.Equalizer;

/**
 * The gain maths of one equalizer band, or of the volume gain (band -1).
 */
public class VolumeCalculator
{
    public final Equalizer equalizer;
    public final short band;

    public VolumeCalculator(final Equalizer equalizer, final short band) {
        this.equalizer = equalizer;
        this.band = band;
    }

    /** The band's level in dB. */
    public float getTargetGain() {
        return this.equalizer.getBandLevel(this.band) / 100f;
    }

    /** A gain in dB in the level unit of the mode: 2 millibels, any other decibels. */
    public int toLevel(final float gain, final int mode) {
        return Math.round(mode == 2 ? gain * 100 : gain);
    }
}
