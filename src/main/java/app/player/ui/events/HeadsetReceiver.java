/*
 * Receives the notification's action broadcasts and forwards each one to the application's player
 * service, chosen by the action string.
 */
package app.player.ui.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.player.AppBase;

/**
 * The notification's buttons: "_-ps" play/pause, "_-cl" close, "_-pr" previous, "_-cn" next.
 */
public class HeadsetReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final AppBase.PlayerService service = ((AppBase)context.getApplicationContext()).playerService;
        // The broadcast is ignored when the application has no player service or the intent has no
        // action.
        if (service == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "_-ps":
                // Calls play with the service's current track.
                service.play(service.currentTrack);
                break;
            case "_-cl":
                // Playback is paused first, only if it is playing, and then the service is
                // stopped.
                if (service.isPlaying()) {
                    service.pause();
                }
                service.stopService();
                break;
            case "_-pr":
                service.skipPrevious();
                break;
            case "_-cn":
                service.skipNext();
                // Any other action matches no case and has no effect.
                break;
        }
    }
}
