package app.player.ui.engine;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

import app.player.AppBase;
import app.player.PlaybackService;
import app.player.PrepareCallback;
import app.player.license.LicenseManager;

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
    }

    public void release() {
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
