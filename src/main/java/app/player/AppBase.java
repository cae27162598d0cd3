package app.player;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.content.Intent;

import java.util.HashSet;
import java.util.Random;

import app.music.db.ItemList;
import app.player.settings.SelectionTheme;
import app.player.ui.PlayerControlView;
import app.player.ui.NoisyReceiver;
import app.player.ui.NotificationHelper;
import app.player.ui.events.PlaybackListener;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * The application's base: the code types references to the app as AppBase and casts them to App.
 * It holds the running player service and the one set of playback listeners that the service
 * tells of its events.
 */
public abstract class AppBase extends Application
{
    public PlayerService playerService;
    public final HashSet<PlaybackListener> playbackListeners = new HashSet<>();
    /** The activity in the foreground, kept up to date by BaseActivity. */
    public BaseActivity activity;
    public final SelectionTheme theme = new SelectionTheme();
    /** The player bar the list screens share. */
    public PlayerControlView playerView;

    public String getLocalizedString(final int resId) {
        return this.getString(resId);
    }

    /** Drops the shared player bar. */
    public void finishPlayer() {
        if (this.playerView != null) {
            this.playbackListeners.remove(this.playerView);
            this.playerView.progressHandler.removeCallbacksAndMessages(null);
            this.playerView = null;
        }
    }

    /**
     * The playback service: plays the play queue with the repeat mode (0 repeat all, 1 repeat one,
     * 2 shuffle, 3 in order, 4 shuffle and repeat), owns the media session, audio focus and the
     * notification.
     */
    public static class PlayerService extends PlaybackService implements MediaPlayer.OnCompletionListener
    {
        public AppBase outer;
        public int state;
        private final Random random = new Random();

        @Override
        public void onCreate() {
            this.outer = (AppBase)this.getApplication();
            super.onCreate();
            this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this)
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()).build();
            }
            this.mediaSession = new MediaSessionCompat(this, this.tag);
            this.mediaSession.setCallback(this.sessionCallback);
            this.mediaSession.setActive(true);
            this.mediaReceiver = new NoisyReceiver(this);
            this.registerReceiver(this.mediaReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            this.notificationHelper = new NotificationHelper(this);
            this.outer.playerService = this;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            this.mediaSession.release();
            this.player.release();
            if (this.outer.playerService == this) {
                this.outer.playerService = null;
            }
        }

        @Override
        public IBinder onBind(final Intent intent) {
            return new Binder();
        }

        @Override
        public void restoreQueue(final ItemList queue, final MediaItem mediaItem) {
            this.queue = queue;
            this.mediaItem = mediaItem;
        }

        @Override
        public void updateUi() {
            this.updateNotification(false, null);
        }

        @Override
        public void updateNotification(final boolean play, final Bitmap art) {
            if (this.currentTrack != null) {
                this.notificationHelper.show(this.currentTrack, this.isPlaying() || play, art);
            }
        }

        @Override
        public boolean skipNext() {
            return this.skip(1);
        }

        @Override
        public boolean skipPrevious() {
            return this.skip(-1);
        }

        /** Plays the track step places away in the queue; only repeat modes wrap around its ends. */
        private boolean skip(final int step) {
            if (this.queue == null || this.queue.isEmpty()) {
                return false;
            }
            final int size = this.queue.size();
            int next;
            if (this.repeatMode == 2 || this.repeatMode == 4) {
                next = this.random.nextInt(size);
            }
            else {
                next = this.queue.indexOf(this.currentTrack) + step;
                if (next < 0 || next >= size) {
                    if (this.repeatMode != 0) {
                        return false;
                    }
                    next = (next + size) % size;
                }
            }
            this.playTrack(0, this.queue.get(next));
            return true;
        }

        /** At a track's end: repeat one plays it again, the other modes go on to the next. */
        @Override
        public void onCompletion(final MediaPlayer mp) {
            if (this.repeatMode == 1) {
                this.playTrack(0, this.currentTrack);
            }
            else if (!this.skipNext()) {
                this.playing = false;
                this.notifyListeners(4);
                this.updateNotification(false, null);
            }
        }

        @Override
        public void stopService() {
            this.stopForeground(true);
            this.stopSelf();
        }

        @Override
        public void resetPlayer() {
            this.player.release();
            this.player.create(this.player.getType());
        }

        @Override
        public void setState(final int state) {
            this.state = state;
        }

        /** What the file holds: its audio stream, or "Stream not found". */
        @Override
        public String getCodecInfo(final String path) {
            final MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    final String mime = extractor.getTrackFormat(i).getString("mime");
                    if (mime != null && mime.startsWith("audio/")) {
                        return "audio stream: " + mime;
                    }
                }
                return "Stream not found";
            }
            catch (Exception ex) {
                return "Stream not found: " + ex.getMessage();
            }
            finally {
                extractor.release();
            }
        }

        /** A source for an online item: its downloaded copy when there is one, else its link. */
        public class ExternalTrackSource extends DirectTrackSource
        {
            public ExternalTrackSource(final Track track) {
                super(track);
            }

            @Override
            public String getLogTag() {
                return "ET: ";
            }
        }

        /** The bar's play button: pauses the track playing, resumes it when paused, else plays it from its start. */
        public void play(final Track track) {
            if (track == this.currentTrack && this.isPlaying()) {
                this.pause();
            }
            else if (track == this.currentTrack && this.getPosition() > 0 && this.getPosition() < this.getDuration()) {
                this.play();
            }
            else {
                this.playTrack(0, track);
            }
        }

        public boolean isReady() {
            return this.isReadyState();
        }

        public Track getTrack() {
            return this.currentTrack;
        }

        public boolean hasCurrentTrack() {
            return this.currentTrack != null;
        }

        /** The listener hears the player's events until it is removed from outer.playbackListeners. */
        public void addListener(final PlaybackListener listener) {
            this.outer.playbackListeners.add(listener);
        }

        public int getPlayerMode() {
            return this.repeatMode;
        }

        /** Without a network only cached copies can play. */
        public boolean isCacheOnly() {
            final NetworkInfo network = ((ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network == null || !network.isConnected();
        }

        /** Lets go of the track's file (to rewrite it): playback stops and the engine is made again. */
        public void reload() {
            this.stop();
            this.resetPlayer();
        }

        /** Stops playback; the track stays current. */
        public void stop() {
            try {
                this.player.engine.stop();
                this.player.state = 0;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.playing = false;
            this.notifyListeners(3);
            this.updateNotification(false, null);
        }
    }
}
