/*
 * Turns media-button intents into actions on the owning PlaybackService. onMediaButtonEvent acts
 * only on key-up events with no repeat while the service is not loading. Pause, stop, next and
 * previous act at once. Play-pause and hook presses are counted in keyPressCount, and a
 * PendingKeyRunnable resolves them 300 ms after the first press, reading the same counter and
 * resetting it.
 */
package app.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import app.player.ui.model.ItemRegistry;

public class MediaCallback extends MediaSessionCompat.Callback {

    public final PlaybackService service;
    /**
     * Holds the presses counted in the current 300 ms window; PendingKeyRunnable reads it and sets
     * it back to 0.
     */
    public int keyPressCount = 0;

    public MediaCallback(PlaybackService service) {
        this.service = service;
    }


    @Override
    public void onPlay() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Every path returns true, so the button is never passed on to default handling. A diagnostic
     * string is built alongside, and step markers are appended to it as branches run.
     */
    @Override
    public boolean onMediaButtonEvent(Intent intent) {

        final String intentAction = intent.getAction();
        final StringBuilder msg = new StringBuilder(service.tag + "  " + intent + "  ");

        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object extra = extras.get(key);

                msg.append("extra: ").append(String.format("%s %s (%s)", key, (extra != null) ? extra.toString() : "null", (extra != null) ? extra.getClass().getName() : "null"));
            }
        }
        msg.append("  tr: ").append((service.currentTrack != null) ? service.currentTrack.title : "null");
        msg.append(" step: ");
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            // Buttons are ignored, though still consumed, while a track is being prepared
            // (pendingPosition is nonzero).
            if (service.isLoading() == false) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null) {
                    return true;
                }
                int keyCode = keyEvent.getKeyCode();
                int keyAction = keyEvent.getAction();

                // Acts only on the release (any action other than ACTION_DOWN) and skips
                // auto-repeats, so one physical press gives one action.
                if (keyEvent.getRepeatCount() == 0 && keyAction != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            msg.append(" 1");

                            service.pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            // PLAY only resumes: while playing it does nothing; otherwise it counts
                            // as a press below.
                            if (service.isPlaying()) {
                                break;
                            }
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // repeated presses within 300 ms are counted and handled together
                            keyPressCount++;
                            // Only the first press schedules the resolver; later presses in the
                            // window just raise the count. Example: two taps 150 ms apart leave
                            // keyPressCount at 2 when the runnable fires, which gives skipNext.
                            if (keyPressCount == 1) {
                                // The no-argument Handler binds to the calling thread's Looper, so
                                // the runnable runs back on this thread.
                                Handler handler = new Handler();
                                Runnable mRunnable = new PendingKeyRunnable(this, msg);
                                handler.postDelayed(mRunnable, 300);
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            msg.append(" 6");

                            // Skipping is refused when there is no current track or when the
                            // registry marks that track locked.
                            if (service.currentTrack != null) {
                                if (!ItemRegistry.getInstance().isLocked(service.currentTrack)) {
                                    service.skipNext();
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            msg.append(" 7");

                            if (service.currentTrack != null) {
                                if (!ItemRegistry.getInstance().isLocked(service.currentTrack)) {
                                    service.skipPrevious();
                                }
                            }
                            break;
                    }
                }

            }
        }
        String s = msg.toString();

        return true;
    }

}
