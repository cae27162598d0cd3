package app.media.download;

import android.app.Notification;

import app.player.model.FeedItem;
import app.player.util.ProgressTracker;

/**
 * Shows that a download started, and where it goes.
 */
public class DownloadStartedNotifier implements ProgressTracker.TaskCallable<Notification>
{
    private final DownloadService service;
    private final FeedItem item;
    private final String path;
    private final long id;

    public DownloadStartedNotifier(final DownloadService service, final FeedItem item, final String path, final long id) {
        this.service = service;
        this.item = item;
        this.path = path;
        this.id = id;
    }

    @Override
    public Notification run() {
        return this.service.newNotification(this.item.title, this.path).setProgress(1000, 0, true).setOngoing(true).build();
    }

    /** Posted only while the download runs: a failed or finished item keeps its own notification. */
    @Override
    public void success(final Notification result) {
        if (this.item.state == 1 || this.item.state == 4) {
            this.service.notificationManager.notify((int) this.id, result);
        }
    }
}
