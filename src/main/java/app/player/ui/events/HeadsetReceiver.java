package app.player.ui.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.player.AppBase;
import app.player.MediaCallback;
import app.player.PendingKeyRunnable;

/**
 * The notification's buttons: "_-ps" play/pause, "_-cl" close, "_-pr" previous, "_-cn" next.
 */
public class HeadsetReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final AppBase.PlayerService service = ((AppBase)context.getApplicationContext()).playerService;
        if (service == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "_-ps": {
                // The same toggle as one press of a headset button.
                final MediaCallback callback = (MediaCallback)service.sessionCallback;
                callback.keyPressCount = 1;
                new PendingKeyRunnable(callback, new StringBuilder()).run();
                break;
            }
            case "_-cl":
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
                break;
        }
    }
}
