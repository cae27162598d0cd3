/*
 * Runs downloads as a foreground service. download() adds items to a static pending list: if the
 * service exists, it drains them straight into the DownloadManager queue; otherwise it starts the
 * service, and onCreate drains them once the manager exists. Both sides hold the pending lock, so
 * a queued item cannot be stranded while the service comes up. Workers report back through
 * reportError and finishTrack, which reset the item's state and its progress entry. stop signals a
 * worker by setting its activeTrackId and waking it.
 */
package app.media.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zz.invenio.carmen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import app.player.license.LicenseManager;
import app.player.model.FeedItem;
import app.player.util.ProgressTracker;
import app.util.DocumentFiles;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Runs the downloads in the foreground: it owns the DownloadManager, its notifications and the
 * listeners told of each download's progress.
 */
public class DownloadService extends Service
{
    public static final String CHANNEL = "downloads";
    public static DownloadService instance;
    /**
     * Holds the items waiting for the service; it is guarded by its own monitor.
     */
    private static final ArrayList<FeedItem> pending = new ArrayList<>();
    /** The last id given to a download; 1 is the service's own notification. */
    private static final AtomicLong lastId = new AtomicLong(1);
    public final App app = App.instance;
    public final LicenseManager settings = LicenseManager.getInstance();
    /**
     * Copy-on-write, so listeners can be added or removed while reportError iterates over them.
     */
    public static final Set<DownloadListener> listeners = new CopyOnWriteArraySet<>();
    public long lastProgressTime;
    public NotificationManager notificationManager;
    /** The group summaries of the failed (0) and finished (1) downloads, and their keys. */
    public final Object[] groups = new Object[2];
    public final String[] groupKeys = {"downloads.failed", "downloads.done"};
    public DownloadManager manager;

    /** Queues the item's download, clearing an earlier run's failure; the service starts if it isn't running. */
    public static void download(final Context context, final FeedItem item) {
        item.errorMessage = null;
        // An id of 0 means unassigned; an item that already has an id keeps it, so a retry reuses
        // its notification.
        if (item.id == 0) {
            item.id = lastId.incrementAndGet();
        }
        if (!App.instance.library.feedItems.contains(item)) {
            App.instance.library.feedItems.add(item);
        }
        // instance is checked inside the lock, and onCreate sets instance and drains under the
        // same lock, so no item is left in pending once the service runs.
        synchronized (pending) {
            pending.add(item);
            if (instance != null) {
                instance.drain();
                return;
            }
        }
        final Intent intent = new Intent(context, DownloadService.class);
        // From API 26 a background start must be a foreground-service start, and onCreate meets
        // that by calling startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /** Stops the item's download: its worker ends it with 300. */
    public static void stop(final FeedItem item) {
        final DownloadService service = instance;
        if (service == null) {
            return;
        }
        // Matches by identity, so only the worker holding this very item object is told.
        for (final DownloadManager.DownloadWorker worker : service.manager.workers) {
            if (worker.currentTrack == item) {
                // activeTrackId is set before the wake-up; notifyAll needs the worker's monitor,
                // hence the synchronized block.
                worker.activeTrackId = item.id;
                synchronized (worker) {
                    worker.notifyAll();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            this.notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, this.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
        this.startForeground(1, this.newNotification(this.getString(R.string.download_channel), null).build());
        // The manager must exist before drain runs, because drain fills its queue.
        this.manager = DownloadManager.instance = new DownloadManager(this);
        synchronized (pending) {
            instance = this;
            this.drain();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Callers hold the pending lock; items are copied into the queue and the list is emptied, so
     * each item is queued once.
     */
    private void drain() {
        this.manager.queue.addAll(pending);
        pending.clear();
    }

    @Override
    public void onDestroy() {
        instance = null;
        for (final DownloadManager.DownloadWorker worker : this.manager.workers) {
            worker.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    NotificationCompat.Builder newNotification(final String title, final String text) {
        return new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable._rkeprctaewvi).setContentTitle(title).setContentText(text);
    }

    /** Opens the downloaded file in a player. */
    public PendingIntent createOpenIntent(final Context context, final Uri uri) {
        final Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
    }

    /** A download that failed: its notification says the code, and it is pending no more. */
    public void reportError(final FeedItem item, final int code, final String detail) {
        if (item == null) {
            return;
        }
        // end clears errorMessage, so the failure text is set after it.
        this.end(item);
        item.errorMessage = this.getString(R.string.download_failed, code);
        this.notificationManager.notify((int) item.id, this.newNotification(item.title, item.errorMessage)
                .setSubText(detail).setGroup(this.groupKeys[0]).build());
        // The failed-group summary is rebuilt and kept in groups[0] for the next failure.
        this.groups[0] = DocumentFiles.refreshGroup(this.groups[0], this.groupKeys[0], this.notificationManager);
        // Listeners get 100 on failure as well, so 100 marks an end, not a success.
        for (final DownloadListener listener : this.listeners) {
            listener.onProgress(item, 100);
        }
    }

    /** A download that ended unfinished; a stopped one leaves no part behind. */
    public void finishTrack(final FeedItem item, final boolean stopped) {
        this.end(item);
        this.notificationManager.cancel((int) item.id);
        // For a stopped download, localPath holds the partial file, which is deleted here.
        if (stopped && item.localPath != null) {
            new File(item.localPath).delete();
        }
    }

    private void end(final FeedItem item) {
        item.state = 0;
        item.errorMessage = null;
        ProgressTracker.getInstance().entries.remove(item.id);
    }
}
