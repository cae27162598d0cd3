/*
 * Resolves a burst of play-pause or headset-hook presses once MediaCallback's 300 ms window ends.
 * One press toggles play and pause, two skip forward, three skip back, and any higher count does
 * nothing; the shared counter is then cleared.
 */
package app.player;

import app.player.ui.model.ItemRegistry;

public class PendingKeyRunnable implements Runnable {
    public final MediaCallback callback;
    public final StringBuilder builder;

    public PendingKeyRunnable(final MediaCallback callback, final StringBuilder builder) {
        this.callback = callback;
        this.builder = builder;
    }

    @Override
    public void run() {
        if (callback.keyPressCount == 1) {
            if (callback.service.isPlaying()) {
                builder.append(" 2");
                callback.service.pause();
            } else {
                builder.append(" 3");
                // Resumes in place only when the position lies strictly inside the track. At 0, at
                // the end, or while loading (duration reads 0), the current track is restarted
                // through playTrack.
                if (callback.service.getPosition() > 0 && callback.service.getPosition() < callback.service.getDuration()) {
                    builder.append(" 4");
                    callback.service.play();
                } else {
                    builder.append(" 5");
                    PlaybackService service = callback.service;
                    service.playTrack(5, service.currentTrack);
                }
            }
        } else if (callback.keyPressCount == 2) {
            if (callback.service.currentTrack != null && !ItemRegistry.getInstance().isLocked(callback.service.currentTrack)) {
                callback.service.skipNext();
            }
        } else if (callback.keyPressCount == 3) {
            if (callback.service.currentTrack != null && !ItemRegistry.getInstance().isLocked(callback.service.currentTrack)) {
                callback.service.skipPrevious();
            }
        }
        // Resetting the counter makes the next press open a fresh window.
        callback.keyPressCount = 0;
    }
}
