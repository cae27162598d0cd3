package app.player.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.player.PlaybackService;

/**
 * Pauses when the audio is about to become noisy (headphones pulled out).
 */
public class NoisyReceiver extends BroadcastReceiver
{
    /** The context it is registered on. */
    public Context context;

    public NoisyReceiver(final PlaybackService service) {
        this.context = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && this.context instanceof PlaybackService
                && ((PlaybackService)this.context).isPlaying()) {
            ((PlaybackService)this.context).pause();
        }
    }
}
