/*
 * Updates a download's notification: run builds the notification and stamps the service's last
 * progress time, and success posts it under trackId only if the track's state is still 4 by then.
 */
package app.media.download;

import android.app.Notification;

import app.player.model.FeedItem;
import app.player.util.ProgressTracker;

/**
 * Updates a download's notification with its progress.
 */
public class ProgressNotifier implements ProgressTracker.TaskCallable<Notification>
{
    private final DownloadService service;
    private final FeedItem track;
    private final int max;
    private final int permille;
    private final float percent;
    private final long elapsedMs;
    private final int trackId;

    public ProgressNotifier(final DownloadService service, final FeedItem track, final int max, final int permille, final float percent, final long elapsedMs, final int trackId) {
        this.service = service;
        this.track = track;
        this.max = max;
        this.permille = permille;
        this.percent = percent;
        this.elapsedMs = elapsedMs;
        this.trackId = trackId;
    }

    @Override
    public Notification run() {
        this.service.lastProgressTime = System.currentTimeMillis();
        // Integer division gives whole seconds; for example, percent 42.5 and elapsedMs 12345 give
        // "42.5 %  12 s".
        final String text = this.percent + " %  " + this.elapsedMs / 1000 + " s";
        return this.service.newNotification(this.track.title, text).setProgress(this.max, this.permille, false).setOngoing(true).build();
    }

    @Override
    public void success(final Notification result) {
        // Any other state, such as 0 after the service's end(), leaves the notification alone, so
        // a late update cannot replace a finished or failed item's notice.
        if (this.track.state == 4) {
            this.service.notificationManager.notify(this.trackId, result);
        }
    }
}
