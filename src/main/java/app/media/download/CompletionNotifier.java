package app.media.download;

import android.app.PendingIntent;

import com.zz.invenio.carmen.R;

import app.player.model.FeedItem;

/**
 * Shows a finished download; tapping it opens the file.
 */
public class CompletionNotifier implements Runnable
{
    private final DownloadService service;
    private final FeedItem item;
    private final PendingIntent openIntent;

    public CompletionNotifier(final DownloadService service, final FeedItem item, final PendingIntent openIntent) {
        this.service = service;
        this.item = item;
        this.openIntent = openIntent;
    }

    @Override
    public void run() {
        // The long id is cast to an int notification id, so this replaces any notification already
        // posted under that id; groupKeys[1] is the finished group.
        this.service.notificationManager.notify((int) this.item.id, this.service.newNotification(this.item.title, this.service.getString(R.string.download_done))
                .setContentIntent(this.openIntent).setAutoCancel(true).setGroup(this.service.groupKeys[1]).build());
    }
}
