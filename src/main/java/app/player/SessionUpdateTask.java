/*
 * A ProgressTracker task built from a snapshot of the artwork, the play flag and the position in
 * thousandths. Its run reads the service's session and current track only when it executes, and
 * its success step does nothing with the null result.
 */
package app.player;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.player.ui.model.Track;
import app.player.util.ProgressTracker;

/**
 * Pushes the playback state, and the metadata when there is artwork, to the media session.
 */
public class SessionUpdateTask implements ProgressTracker.TaskCallable<Object>
{
    private final PlaybackService service;
    private final Bitmap art;
    private final boolean playing;
    private final int perMille;

    public SessionUpdateTask(final PlaybackService service, final Bitmap art, final boolean playing, final int perMille) {
        this.service = service;
        this.art = art;
        this.playing = playing;
        this.perMille = perMille;
    }

    @Override
    public Object run() {
        final MediaSessionCompat session = this.service.mediaSession;
        final Track track = this.service.currentTrack;
        // Either one can be missing by the time the task runs, and then nothing is pushed.
        if (session == null || track == null) {
            return null;
        }
        // The cast to long comes before the multiply, so duration times perMille can't overflow
        // int. A 240000 ms track at 500 gives 120000 ms. Speed 1.0 with the elapsedRealtime stamp
        // lets the session advance the position itself.
        session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(567).setState(this.playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                (long)this.service.getDuration() * this.perMille / 1000, 1.0f, SystemClock.elapsedRealtime()).build());
        if (this.art != null) {
            session.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist).putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.duration).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, this.art).build());
        }
        return null;
    }

    @Override
    public void success(final Object result) {
    }
}
