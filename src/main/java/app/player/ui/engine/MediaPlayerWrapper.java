package app.player.ui.engine;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;

import java.io.IOException;

import app.player.AppBase;
import app.player.PlaybackService;
import app.player.PrepareCallback;
import app.base.main.engine.ffmpeg.FfmpegEngine;
import app.player.license.LicenseManager;
import app.player.ui.audio.effects.equalizer.Equalizer;

/**
 * Owns the current playback engine. Each engine type (1, 2, 5) plays through Android's MediaPlayer.
 */
public class MediaPlayerWrapper
{
    public final PlaybackService service;
    public Engine engine;
    /** 2 once the engine is prepared. */
    public int state;
    private int type;
    private Equalizer equalizer;
    /** The volume gain effect, once a gain is applied. */
    public LoudnessEnhancer loudness;

    public MediaPlayerWrapper(final PlaybackService service) {
        this.service = service;
        this.create(LicenseManager.getInstance().preferredPlayer);
    }

    public boolean isReady() {
        return this.engine != null;
    }

    public int getType() {
        return this.type;
    }

    public void create(final int type) {
        this.type = type;
        this.state = 0;
        this.engine = new Engine();
        this.engine.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        this.engine.setOnCompletionListener((AppBase.PlayerService)this.service);
        if (LicenseManager.getInstance().equalizerPreset >= 0) {
            this.getEqualizer(true);
        }
        this.applyGain();
    }

    /** The equalizer on the engine's audio session, with the stored preset; null where there is none. */
    public Equalizer getEqualizer(final boolean create) {
        if (this.equalizer == null && create && this.engine != null) {
            try {
                this.equalizer = new Equalizer(this.engine.getAudioSessionId());
                this.equalizer.setEnabled(true);
                final int preset = LicenseManager.getInstance().equalizerPreset;
                if (preset >= 0) {
                    this.equalizer.usePreset((short)preset);
                }
            }
            catch (RuntimeException ex) {
                // the device offers no equalizer, or not the stored preset
            }
        }
        return this.equalizer;
    }

    /** The volume gain in dB stored for this engine's type. */
    public float getStoredGain() {
        final LicenseManager settings = LicenseManager.getInstance();
        return this.type == FfmpegEngine.ID ? settings.ffmpegGain : settings.systemGain;
    }

    /** Applies the volume gain stored for this engine's type. */
    public void applyGain() {
        final float gain = this.getStoredGain();
        try {
            if (this.loudness == null && gain > 0) {
                this.loudness = new LoudnessEnhancer(this.engine.getAudioSessionId());
            }
            if (this.loudness != null) {
                this.loudness.setTargetGain(Math.round(gain * 100));
                this.loudness.setEnabled(gain > 0);
            }
        }
        catch (RuntimeException ex) {
            // the device offers no loudness effect
        }
    }

    public void release() {
        if (this.equalizer != null) {
            this.equalizer.release();
            this.equalizer = null;
        }
        if (this.loudness != null) {
            this.loudness.release();
            this.loudness = null;
        }
        if (this.engine != null) {
            this.engine.release();
            this.engine = null;
        }
        this.state = 0;
    }

    /** The playback position in ms, 0 when the engine can't tell. */
    public int getPosition() {
        try {
            return this.engine.getCurrentPosition();
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public class Engine extends MediaPlayer
    {
        /**
         * Prepares the data source in the background and answers the callback: prepared, or failed
         * with the same message MediaPlayer.prepare gives.
         */
        public void prepare(final String sessionKey, final PrepareCallback callback) {
            this.setOnPreparedListener(mp -> {
                MediaPlayerWrapper.this.state = 2;
                callback.onPrepared(MediaPlayerWrapper.this.service, mp);
            });
            this.setOnErrorListener((mp, what, extra) -> {
                if (MediaPlayerWrapper.this.state == 2) {
                    return false;
                }
                callback.onFailed(new IOException("Prepare failed.: status=0x" + Integer.toHexString(what)));
                return true;
            });
            try {
                this.prepareAsync();
            }
            catch (Exception ex) {
                callback.onFailed(ex);
            }
        }

        @Override
        public void reset() {
            super.reset();
            MediaPlayerWrapper.this.state = 0;
        }
    }
}
