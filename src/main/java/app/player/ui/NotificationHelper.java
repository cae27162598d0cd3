/*
 * Builds the playback notification for a service and posts it under one fixed id. Each action
 * button carries a broadcast PendingIntent limited to the app's own package. While playing, the
 * service is put in the foreground with the notification. Otherwise the service leaves the
 * foreground and the same notification is posted with notify.
 */
package app.player.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zz.invenio.carmen.R;

import app.player.ui.model.Track;

/**
 * The playback notification. Its buttons send the broadcasts HeadsetReceiver listens for.
 */
public class NotificationHelper
{
    /**
     * The same id is used for startForeground and notify, so each show call replaces the previous
     * notification instead of adding one.
     */
    public static final int ID = 1;
    public static final String CHANNEL = "playback";
    private final Service service;

    public NotificationHelper(final Service service) {
        this.service = service;
        // Notification channels exist only from Android O, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, service.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private PendingIntent send(final String action) {
        // The action's hash code is the request code, so each action gets its own PendingIntent
        // rather than replacing another. FLAG_IMMUTABLE is needed for PendingIntents on recent
        // Android versions.
        return PendingIntent.getBroadcast(this.service, action.hashCode(), new Intent(action).setPackage(this.service.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Shows the track; while it plays the service runs in the foreground. */
    public void show(final Track track, final boolean playing, final Bitmap art) {
        // The notification is ongoing only while playing, so a paused one can be swiped away; that
        // fires the delete intent, which sends the same close action as the close button.
        final android.app.Notification notification = new NotificationCompat.Builder(this.service, CHANNEL)
                .setSmallIcon(R.drawable._rkeprctaewvi).setContentTitle(track.title).setContentText(track.artist).setLargeIcon(art)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setOngoing(playing)
                .addAction(R.drawable._rkeprctaewvi, this.service.getString(R.string.notification_previous), this.send("_-pr"))
                .addAction(R.drawable._rkeprctaewvi, this.service.getString(playing ? R.string.notification_pause : R.string.notification_play), this.send("_-ps"))
                .addAction(R.drawable._rkeprctaewvi, this.service.getString(R.string.notification_next), this.send("_-cn"))
                .addAction(R.drawable._rkeprctaewvi, this.service.getString(R.string.notification_close), this.send("_-cl"))
                .setDeleteIntent(this.send("_-cl")).build();
        if (playing) {
            this.service.startForeground(ID, notification);
        }
        else {
            // false leaves the notification in place; notify then posts the paused version, whose
            // middle button has the play label.
            this.service.stopForeground(false);
            NotificationManagerCompat.from(this.service).notify(ID, notification);
        }
    }
}
