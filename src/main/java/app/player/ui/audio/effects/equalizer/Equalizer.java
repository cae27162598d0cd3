package app.player.ui.audio.effects.equalizer;

/**
 * The player's equalizer: the device's effect on the player's audio session, with its presets.
 */
public class Equalizer extends android.media.audiofx.Equalizer
{
    public Equalizer(final int audioSession) {
        super(0, audioSession);
    }

    /** 2: the device's presets, chosen by their stored index (mode 1 would list presets of the user's own after them). */
    public int getMode() {
        return 2;
    }

    /** Where presets of the user's own would start: after the device's. */
    public int getFirstCustomIndex() {
        return this.getNumberOfPresets();
    }
}
