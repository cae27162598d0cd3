package app.player;

import android.media.MediaPlayer;

/**
 * The end of a source's preparation: a prepared current source starts playing; a failed one is
 * classified and reported.
 */
public class PrepareCallback
{
    public final PlaybackService.TrackSource source;
    public final String url;

    public PrepareCallback(final PlaybackService.TrackSource source, final String url) {
        this.source = source;
        this.url = url;
    }

    public void onPrepared(final PlaybackService service, final MediaPlayer player) {
        if (this.source.cancelled || this.source.track != service.currentTrack) {
            return;
        }
        this.source.prepared = true;
        service.duration = player.getDuration();
        service.pendingPosition = 0;
        service.play();
    }

    public void onFailed(final Exception e) {
        this.source.onError(e);
        this.source.onReady();
    }
}
