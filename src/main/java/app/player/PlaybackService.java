/*
 * Abstract base for the playback service: it holds the player wrapper, the current track, the
 * queue and the media session, and drives preparation, play, pause and seek. playTrack picks a
 * TrackSource for the chosen track and marks the service as loading through pendingPosition. The
 * source then prepares the engine and reports back through onReady, which clears loading and posts
 * message 28 to the main handler. The same handler runs periodic session and notification
 * refreshes (messages 123, 2334 and 2567) that differ by API level. Each state change reaches
 * app.playbackListeners through notifyListeners, and subclasses supply the queue, UI,
 * notification, skip and state hooks.
 */
package app.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import com.zz.invenio.carmen.R;

import app.player.AppBase.PlayerService;
import app.image.ImageLoadQueue;
import player.image.ImageLoader;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import app.locale.LocaleConfig;
import app.locale.logging.EventLogger;
import app.player.license.LicenseManager;
import app.player.prefs.Preferences;
import app.player.ui.NoisyReceiver;
import app.player.ui.NotificationHelper;
import app.music.db.FileUtils;
import app.music.db.ItemList;
import app.music.db.MediaSource;
import app.player.ui.engine.AudioSource;
import app.player.ui.engine.MediaPlayerWrapper;
import app.player.ui.events.HeadsetReceiver;
import app.player.ui.events.PlaybackListener;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.MediaItem;
import app.player.ui.model.Track;
import app.player.util.AppConfig;
import app.player.util.FeatureFlags;
import app.player.util.ProgressTracker;
import app.player.util.Toaster;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * As the audio focus listener, it pauses on a loss and resumes on the next gain only when that
 * loss caused the pause.
 */
public abstract class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    public AudioManager audioManager;
    public MediaPlayerWrapper player;
    public MediaItem mediaItem;
    /**
     * Last stored track length, in the same units as getPosition; callers read it through
     * getDuration, which reports 0 while loading.
     */
    public int duration;
    public Track currentTrack;
    public ItemList<? extends Track> queue;
    /**
     * Starts at 3. onCreate loads it from Preferences and falls back to 3 when the stored value is
     * negative.
     */
    public int repeatMode;
    public RemoteControlClient remoteClient;
    public MediaSessionCompat mediaSession;
    public ComponentName mediaButton;
    public NoisyReceiver mediaReceiver;
    public HeadsetReceiver headsetReceiver;
    public AudioFocusRequest audioFocusRequest;
    public BroadcastReceiver controlReceiver;
    public App app;
    public AudioSource audioSource;
    /**
     * Set when a focus loss paused playback, so that the next AUDIOFOCUS_GAIN resumes it; every
     * gain clears it.
     */
    public boolean resumeOnFocus;
    /**
     * The source now preparing or last prepared. playTrack cancels it before replacing it, and
     * resetPlayback cancels it.
     */
    public TrackSource currentSource;
    /**
     * Kept up to date by play, pause and playTrack. On API 28 and above, isPlaying returns this
     * flag instead of asking the engine.
     */
    public boolean playing;
    public long lastUpdate;
    public boolean paused;
    public Bitmap albumArt;
    public Handler handler;
    public boolean stalled;
    public NotificationHelper notificationHelper;
    /**
     * Holds the id of the track that last finished preparing, set in onReady; playTrack resets it
     * to 0.
     */
    public long lastPosition;
    /**
     * Created in the constructor as a MediaCallback bound to this service.
     */
    public final MediaSessionCompat.Callback sessionCallback;
    /**
     * The position getPosition reports on API 28. Message 2334 advances it every second while
     * playing and seekTo moves it; playTrack resets it to 0 for each new track.
     */
    public int seekPosition;
    public final String tag = this.getClass().getSimpleName();
    public Object syncObject;
    /**
     * Nonzero exactly while a track is being prepared: playTrack stores the track id here, and
     * onReady or resetPlayback set it back to 0. isLoading tests this field, so a track whose id
     * is 0 never shows as loading.
     */
    public long pendingPosition;

    /**
     * Runs before onCreate, so only plain defaults are set here. The handler is built on the
     * constructing thread's Looper and serves as the message hub for art delivery, session
     * refreshes and source results.
     */
    public PlaybackService() {
        this.repeatMode = 3;
        this.syncObject = null;
        this.pendingPosition = 0;
        this.lastPosition = 0;
        this.headsetReceiver = null;
        this.controlReceiver = null;
        this.app = App.instance;
        this.currentSource = null;
        this.playing = false;
        this.lastUpdate = 0;
        this.paused = false;
        this.stalled = false;
        this.sessionCallback = new MediaCallback(this);
        this.resumeOnFocus = false;
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every message first snapshots the position, the duration and a per-mille
                // progress value. perc = pos * 1000 / duration is computed in long, so positions
                // above about 2,147,483 do not overflow int: pos 30000 with duration 120000 gives
                // 250. A duration of 0 (loading or unknown) leaves perc at 0.
                final int pos = getPosition();
                int duration = getDuration();
                int perc = 0;
                if (duration > 0) {
                    perc = (int) (pos * 1000L / duration);
                }
                switch (msg.what) {
                    // Album art is ready, and msg.obj, when set, is the Bitmap. Metadata is
                    // refreshed without changing the playback state (-1), then the session and the
                    // notification. The whole step is skipped when getPosition failed and returned
                    // -1.
                    case 2: {
                        if (pos >= 0) {
                            Bitmap bitmap = null;
                            if (msg.obj != null) {
                                bitmap = (Bitmap) msg.obj;
                            }

                            updateMetadata(-1, bitmap);
                            updateSession(PlaybackService.this, bitmap, perc);
                            updateNotification(false, bitmap);
                            // Below API 26, starts the 123 refresh loop unless one is already
                            // queued, so repeated art messages do not stack loops.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                if (!handler.hasMessages(123)) {
                                    Message mg = handler.obtainMessage(123);
                                    handler.sendMessageDelayed(mg, 1000);
                                }
                            }

                        }
                        break;
                    }
                    // Session refresh. Below API 26 it reschedules itself every 2 s while playing
                    // and clears queued copies first, so only one loop runs; a stop in playback or
                    // a failed position (-1) ends the loop.
                    case 123: {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            if (pos >= 0) {
                                updateSession(PlaybackService.this, null, perc);

                                handler.removeMessages(123);
                                if (isPlaying()) {
                                    Message mg = handler.obtainMessage(123);
                                    handler.sendMessageDelayed(mg, 2000);
                                }
                            }
                        }
                        else {

                            // From API 26 on it refreshes once with progress 0. Above API 28 it
                            // also starts the 2567 loop if that loop is not queued, first pushing
                            // one playback state built from the snapshot pos.
                            updateSession(PlaybackService.this, null, 0);
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                if (!handler.hasMessages(2567)) {
                                    ProgressTracker tracker = ProgressTracker.getInstance();
                                    ProgressTracker.Worker.post(tracker.stateExecutor, new ProgressTracker.TaskWrapper<>(new ProgressTracker.TaskCallable<Object>() {
                                        @Override
                                        public Object run() {
                                            MediaSessionCompat session = mediaSession;
                                            if (session != null) {
                                                int state = isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                                                PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder().setState(state, pos, 0.0f,
                                                        SystemClock.elapsedRealtime()).setActions(567).build();
                                                session.setPlaybackState(playbackState);
                                            }
                                            return null;
                                        }
                                        @Override
                                        public void success(Object result) {

                                        }
                                    }), true);

                                    Message mg = handler.obtainMessage(2567);
                                    handler.sendMessageDelayed(mg, 1000);
                                }
                            }
                        }
                        break;
                    }
                    // Position clock used only on API 28, where getPosition returns seekPosition.
                    // It is reset while loading, advanced by 1000 per tick while playing and
                    // clamped at the duration, then rescheduled every second for the service's
                    // lifetime. Example: seekPosition 5500 with duration 6000 gives 6500 on the
                    // next tick, which is clamped to 6000.
                    case 2334: {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                            if (isLoading()) {
                                seekPosition = 0;
                            }
                            else {
                                if (playing) {
                                    if ((seekPosition = seekPosition + 1000) >= duration) {
                                        seekPosition = duration;
                                    }
                                }
                            }
                            handler.sendEmptyMessageDelayed(2334, 1000);

                        }

                        break;
                    }
                    case 125: {
                        // The cast means this message only works when the concrete service is a
                        // PlayerService.
                        PlayerService player = (PlayerService) PlaybackService.this;
                        player.pause();
                        player.updateUi();
                        break;
                    }
                    // Above API 28, posts a PlaybackStateCompat built from pos as it stood when
                    // this message ran, then re-arms itself every second. Within this class, only
                    // the removeCallbacksAndMessages call in onDestroy ends this loop.
                    case 2567: {
                        ProgressTracker tracker = ProgressTracker.getInstance();
                        ProgressTracker.Worker.post(tracker.stateExecutor, new ProgressTracker.TaskWrapper<>(new ProgressTracker.TaskCallable<Object>() {
                            @Override
                            public Object run() {
                                MediaSessionCompat session = mediaSession;
                                if (session != null) {
                                    int state = isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                                    PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder().setState(state, pos, 0.0f,
                                            SystemClock.elapsedRealtime()).setActions(567).build();
                                    session.setPlaybackState(playbackState);
                                }
                                return null;
                            }
                            @Override
                            public void success(Object result) {
                            }
                        }), false);
                        Message mg = handler.obtainMessage(2567);
                        handler.sendMessageDelayed(mg, 1000);
                        break;
                    }
                    // Preparation result from TrackSource.onReady. With no text, a generic message
                    // is shown and listeners get event 10. With a String, that text is shown and
                    // arg1 (the source's errorCode) picks the event: 9, 11 and 12 pass through,
                    // and anything else, including the default -1, becomes 10. updateUi runs for
                    // every message 28.
                    case 28: {
                        App o = app;
                        if (msg.obj == null) {
                            Toaster.make(o.getLocalizedString(R.string.imorgok_nro_lsngrude_wan), 1).show();
                            notifyListeners(10);
                        }
                        else if (msg.obj instanceof String) {
                            String corSkip = (String) msg.obj;
                            if (msg.arg1 == 9) {
                                notifyListeners(9);
                            }
                            else if (msg.arg1 == 11) {
                                notifyListeners(11);
                            }
                            else if (msg.arg1 == 12) {
                                notifyListeners(12);
                            }
                            else {
                                notifyListeners(10);
                            }
                            Toaster.make(corSkip, 1).show();
                        }
                        updateUi();
                        break;
                    }
                    // onReady sends this when a stop was requested during preparation.
                    case 29: {
                        notifyListeners(1);
                        break;
                    }
                    default:
                        break;
                }

                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });
        this.seekPosition = 0;
    }

    /**
     * Hands session updates to the ProgressTracker metadata executor. isPlaying is read on the
     * calling thread, so the task sees the state at call time, and nothing happens without a
     * current track. The first call also registers headsetReceiver for four custom actions; the
     * null check limits this to one registration, which lasts until onDestroy.
     */
    public static void updateSession(final PlaybackService service, final Bitmap arg, final int perc) {

        if (service.currentTrack == null) {
            return;
        }

        final boolean playing = service.isPlaying();
        ProgressTracker tracker = ProgressTracker.getInstance();
        ProgressTracker.Worker.post(tracker.metadataExecutor,
                new ProgressTracker.TaskWrapper<>(new SessionUpdateTask(service, arg, playing, perc)), arg != null);
        if (service.headsetReceiver == null) {
            service.headsetReceiver = new HeadsetReceiver();
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction("_-ps");
            receiverFilter.addAction("_-cl");
            receiverFilter.addAction("_-pr");
            receiverFilter.addAction("_-cn");
            service.registerReceiver(service.headsetReceiver, receiverFilter);
        }
    }

    /**
     * Reporting 0 while loading makes the handler's progress value 0 and makes
     * PendingKeyRunnable's in-track check fail.
     */
    public int getDuration() {
        return this.isLoading() ? 0 : this.duration;
    }

    /**
     * On API 28 this returns the seekPosition clock. On other API levels it is 0 while loading,
     * the engine position otherwise, and -1 if the engine throws; the handler's pos >= 0 checks
     * skip refreshes on that -1.
     */
    public int getPosition() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return this.seekPosition;
        }
        int currentPostion = -1;
        try {
            currentPostion = this.isLoading() ? 0 : this.player.engine.getCurrentPosition();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return currentPostion;
    }

    /**
     * Reports state 1 when the object is collected.
     */
    @Override
    public void finalize() throws Throwable {
        this.setState(1);
        super.finalize();
    }

    /**
     * From API 28 on, the playing flag is the answer. Below that, the engine is asked only when
     * the wrapper is ready, and an exception or an unready player gives false.
     */
    public boolean isPlaying() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return this.playing;
        }
        if (this.player.isReady()) {
            boolean playing = false;
            if (this.player.isReady()) {
                try {
                    playing = this.player.engine.isPlaying();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return playing;
        }

        return false;

    }

    /**
     * Gates pause, seekTo, playTrack and media buttons; getDuration and getPosition also report 0
     * while this is true.
     */
    public boolean isLoading() {
        return 0 != pendingPosition;
    }

    /**
     * True only for an existing, ready wrapper whose state is 2; a missing player gives false.
     */
    public boolean isReadyState() {
        if (player != null) {
            if (player.isReady()) {
                return player.state == 2;
            }
        }
        return false;
    }

    /**
     * The playing argument selects the published state: -1 leaves it as it is, 1 means paused, and
     * any other value means playing. Below Lollipop this feeds RemoteControlClient and a sticky
     * metachanged broadcast; from Lollipop on it writes the media session using the current
     * getPosition. currentTrack must be non-null when art is passed, because that assignment sits
     * outside the try; later null dereferences are caught and printed.
     */
    public final void updateMetadata(int playing, Bitmap albumArt) {
        if (albumArt != null) {
            // The art is cached on the track only through a WeakReference, so it can be collected;
            // playTrack clears it when the track changes.
            currentTrack.artwork = new WeakReference<Bitmap>(albumArt);
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (playing != -1) {
                    this.remoteClient.setPlaybackState((playing == 1) ? RemoteControlClient.PLAYSTATE_PAUSED
                            : RemoteControlClient.PLAYSTATE_PLAYING);
                }
                try {
                    try {
                        RemoteControlClient.MetadataEditor editor = this.remoteClient.editMetadata(true);
                        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.currentTrack.artist);
                        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, this.currentTrack.album);
                        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.currentTrack.title);
                        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                this.currentTrack.duration);
                        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                (albumArt != null) && albumArt.isRecycled() == false ? albumArt : null);
                        editor.apply();
                    }
                    catch (OutOfMemoryError error) {
                        System.gc();
                        RemoteControlClient.MetadataEditor editor2 = this.remoteClient.editMetadata(true);
                        editor2.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.currentTrack.artist);
                        editor2.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, this.currentTrack.album);
                        editor2.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.currentTrack.title);
                        editor2.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, this.currentTrack.duration);
                        editor2.apply();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                final Intent intent = new Intent("com.android.music.metachanged");
                intent.putExtra("id", 1);
                intent.putExtra("track", this.currentTrack.title);
                intent.putExtra("artist", this.currentTrack.artist);
                intent.putExtra("album", this.currentTrack.album);
                // The broadcast marks playing only for 0; both -1 (an art refresh) and 1 send
                // false.
                intent.putExtra("playing", playing == 0 ? true : false);
                sendStickyBroadcast(intent);

            }
            else {
                // On newer APIs, nothing is published when there is no session.
                if (this.mediaSession != null) {
                    if (playing != -1) {
                        long state = 567;
                        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder().setState(
                                (playing == 1) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING,
                                getPosition(),
                                0.0f,
                                SystemClock.elapsedRealtime()).setActions(state).build();

                        this.mediaSession.setPlaybackState(playbackState);
                    }
                    try {
                        MediaMetadataCompat build = new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                                        this.currentTrack.artist)
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, this.currentTrack.album)
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.currentTrack.title)
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this.currentTrack.duration)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt).build();

                        this.mediaSession.setMetadata(build);

                    }
                    catch (OutOfMemoryError error2) {
                        System.gc();
                        MediaMetadataCompat build = new MediaMetadataCompat.Builder()
                                .putString(
                                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                                        this.currentTrack.artist)
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                                        this.currentTrack.album)
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.currentTrack.title)
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this.currentTrack.duration).build();

                        this.mediaSession.setMetadata(build);
                    }

                }

            }
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public abstract void restoreQueue(ItemList queue, MediaItem mediaItem);

    public abstract void updateUi();

    public abstract void updateNotification(boolean play, Bitmap b);

    /**
     * Abandons the current preparation. It cancels the source and clears loading and the seek
     * clock, so buttons and seeks work again, then sends event 3 and shows the generic error
     * toast.
     */
    public void resetPlayback() {
        if (currentSource != null) {
            currentSource.cancel();
        }
        this.setState(5);
        pendingPosition = 0;
        this.seekPosition = 0;

        this.notifyListeners(3);
        Toaster.make(this.app.getLocalizedString(R.string.imorgok_nro_lsngrude_wan), 1).show();
    }

    /**
     * Starts preparing selected, or the first track of the library queue when selected is null.
     * Preparation is asynchronous. This method swaps the engine if needed, marks loading with the
     * track id, and publishes the pending track (event 6, notification, forced art load, playing
     * state). It then opens a TrackSource, whose onReady later clears loading.
     */
    public void playTrack(final int arg, final Track selectedParam) {

        Track selected = selectedParam;

        // While another track is loading, a new request goes through only if the registry lets the
        // current track be interrupted and the request is for a type 3 track or for none;
        // otherwise the busy message is shown. Example: loading, interruptible, selected.type 1
        // gives a refusal.
        if (isLoading() && (!ItemRegistry.getInstance().canInterrupt(currentTrack) || (selected != null && selected.type != 3))) {
            Toaster.make(LocaleConfig.getInstance().busyMessage, Toast.LENGTH_LONG).show();
            return;
        }
        this.seekPosition = 0;
        lastPosition = 0;
        // A playing engine is stopped first. If stop throws, state 12 is set, event 3 is sent and
        // the request is dropped.
        if (this.isPlaying()) {
            boolean isStoped = false;
            try {
                this.player.engine.stop();
            }
            catch (Exception e) {
                e.printStackTrace();
                this.player.service.setState(12);
                isStoped = true;
            }
            this.notifyListeners(3);
            if (isStoped) {
                return;
            }
        }
        // With no selection, the first item of the library's queue is used; an empty queue ends
        // the call there.
        if (selected == null) {
            ItemList<Track> items = this.app.library.queueFor(selected, null);
            if (items.size() == 0) {
                return;
            }
            selected = items.getItem(0);
        }

        if (this.currentTrack != null) {
            if (this.currentTrack.artwork != null) {
                this.currentTrack.artwork.clear();
            }
        }
        if (this.currentSource != null) {
            this.currentSource.cancel();
        }
        // The engine is chosen only when the wrapper is ready. A non-type-3 track never keeps a
        // type 5 engine, which becomes 2. When the preferred type differs, a preference of 2 or 5
        // is created as 2 and any other as 1. A type 3 track gets exactly the preferred type.
        // Example: preferred 5, engine 1, track type 1 gives release, then create(2).
        if (this.player.isReady()) {
            int preferedPlayer = LicenseManager.getInstance().preferredPlayer;
            if (selected.type != 3) {
                if (this.player.getType() == 5) {
                    this.player.release();
                    this.player.create(2);
                }
                else if (preferedPlayer != this.player.getType()) {
                    this.player.release();
                    if (preferedPlayer == 2 || preferedPlayer == 5) {
                        this.player.create(2);
                    }
                    else {
                        this.player.create(1);
                    }
                }
            }
            else if (preferedPlayer != this.player.getType()) {
                this.player.release();
                this.player.create(preferedPlayer);
            }
        }
        this.currentTrack = selected;
        // From here on, isLoading is true until onReady or resetPlayback, and getDuration and
        // getPosition report 0 in the meantime.
        this.pendingPosition = selected.id;
        this.notifyListeners(6);

        this.updateNotification(true, null);
        this.loadAlbumArt(true);
        this.updateMetadata(0, null);
        // The cast means this must be a PlayerService: the sources are its inner classes, and type
        // 5 tracks use ExternalTrackSource.
        PlayerService service = (PlayerService) this;
        TrackSource source;
        if (selected.type == 5) {
            source = service.new ExternalTrackSource(selected);
        }
        else {
            source = service.new DirectTrackSource(selected);
        }
        this.currentSource = source;

        this.currentSource.log.append(this.currentSource.getLogTag());
        this.playing = false;

        this.currentSource.log.append("1");

        // open is called only while the source's track is still the current one.
        if (this.currentSource.track != null && this.currentSource.track == this.currentTrack) {
            this.currentSource.open();
        }
    }

    /**
     * A transient or permanent loss pauses playback only if it is playing and marks it to resume.
     * The next gain resumes only when marked and clears the mark either way. Ducking is ignored,
     * so the volume stays as it is.
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (PlaybackService.this.resumeOnFocus) {
                    PlaybackService.this.play();
                }
                PlaybackService.this.resumeOnFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (PlaybackService.this.isPlaying()) {
                    PlaybackService.this.pause();
                    PlaybackService.this.resumeOnFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    public abstract boolean skipNext();

    public abstract boolean skipPrevious();

    @Override
    public void onCreate() {
        super.onCreate();
        this.duration = 0;
        this.repeatMode = Preferences.getInstance().repeatMode;
        this.player = new MediaPlayerWrapper(this);
        if (this.repeatMode < 0) {
            this.repeatMode = 3;
        }
        MediaSource library = this.app.library;
        if (library != null) {
            this.restoreQueue(library.tracks, null);
        }
        if (this.queue != null) {
            this.queue.size();
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            handler.sendEmptyMessageDelayed(2334, 1000L);
        }
    }

    @Override
    public void onDestroy() {
        // Order matters: state 7 is set, the receivers are released, then event 7 goes out, which
        // also drops app.mainListener from the listener set. Removing every handler message last
        // ends the 123, 2334 and 2567 loops, so none is rescheduled afterwards.
        this.setState(7);

        if (this.mediaReceiver != null) {
            try {
                // The noisy receiver is unregistered through the context it stored, with failures
                // only printed, and that context reference is then dropped.
                this.mediaReceiver.context.unregisterReceiver(this.mediaReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            this.mediaReceiver.context = null;
            this.mediaReceiver = null;
        }
        if (this.headsetReceiver != null) {
            this.unregisterReceiver(this.headsetReceiver);
            this.headsetReceiver = null;
        }

        if (this.controlReceiver != null) {
            this.unregisterReceiver(this.controlReceiver);
            this.controlReceiver = null;
        }

        this.notifyListeners(7);
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int id) {
        super.onStartCommand(intent, flag, id);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public abstract void stopService();

    @Override
    public boolean onUnbind(Intent intent) {
        this.setState(6);
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    /**
     * Refused with the busy message while loading. Otherwise, and only when playing, it gives up
     * audio focus (the request object on API 26+ when one exists, the listener form otherwise). It
     * then pauses the engine, clears playing, and publishes the paused state (1), the notification
     * and event 4. An exception stops the 123 loop, sets state 4, resets the player and sends
     * event 3.
     */
    public void pause() {
        if (this.isLoading()) {
            Toaster.make(LocaleConfig.getInstance().busyMessage, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (this.isPlaying()) {
                if (this.audioManager != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        this.audioManager.abandonAudioFocus(this);
                    }
                    else {
                        if (this.audioFocusRequest != null) {
                            this.audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
                        }
                        else {

                            this.audioManager.abandonAudioFocus(this);
                        }
                    }

                }

                this.player.engine.pause();
                this.playing = false;
                this.loadAlbumArt(false);
                this.updateMetadata(1, null);
                this.updateNotification(false, null);
                this.notifyListeners(4);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            this.handler.removeMessages(123);
            this.setState(4);
            this.resetPlayer();
            this.notifyListeners(3);
        }
    }

    /**
     * Unlike pause, it does not check isLoading. It starts the engine, marks playing, publishes
     * the playing state (0), starts the 123 refresh loop and sends event 2, and only then requests
     * audio focus. A failure stops the 123 loop, sets state 3, resets the player and sends event
     * 3.
     */
    public void play() {
        try {
            this.player.engine.start();
            this.playing = true;
            this.loadAlbumArt(false);
            this.updateMetadata(0, null);
            this.updateNotification(false, null);
            this.handler.sendEmptyMessage(123);
            this.notifyListeners(2);
            if (this.audioManager != null) {
                if (this.audioFocusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.audioManager.requestAudioFocus(this.audioFocusRequest);
                }
                else {
                    this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.handler.removeMessages(123);
            this.setState(3);
            this.resetPlayer();
            this.notifyListeners(3);
        }
    }

    /**
     * Ignored while loading or without a ready player. seekPosition is updated as well, so the API
     * 28 clock continues from the target.
     */
    public void seekTo(final int position) {
        if (!this.isLoading() && this.player != null && this.player.isReady() == true) {
            this.player.engine.seekTo(position);
            this.seekPosition = position;
        }
    }

    /**
     * Does nothing without a current track or a listener set. Event 7 removes app.mainListener
     * through the iterator, which keeps the loop valid, yet that listener still receives this
     * final event.
     */
    public final void notifyListeners(final int event) {
        final HashSet<PlaybackListener> listeners = this.app.playbackListeners;
        if (this.currentTrack == null) {
            return;
        }
        if (listeners == null) {
            return;
        }
        final Iterator<PlaybackListener> it = listeners.iterator();
        while (it.hasNext()) {
            final PlaybackListener l = it.next();
            if (event == 7 && l == app.mainListener) {
                it.remove();
            }
            l.onPlaybackEvent(this.currentTrack, event);
        }
    }

    public abstract void resetPlayer();

    /**
     * With force, queues an image request for the track's art URI, passing this handler, the
     * track, a fallback drawable and the value 2, which is the code the handler's art case
     * handles. Without force, only a 123 session refresh is sent.
     */
    public void loadAlbumArt(boolean force) {
        if (currentTrack == null) {
            return;
        }
        if (force) {
            ImageLoadQueue q = ImageLoader.getQueue();

            Uri iconUri = currentTrack.getArtUri(true);
            ImageLoadQueue.ImageRequest p = q.new ImageRequest(iconUri,
                    handler, currentTrack, R.drawable._rkeprctaewvi, 2);
            q.requests.add(p);
        }
        else {
            handler.sendEmptyMessage(123);
        }
    }

    public abstract void setState(int state);

    public abstract String getCodecInfo(String mPath);

    /**
     * One preparation attempt for a track. prepareSource checks that the source is still current,
     * resets the engine, sets the data source through setSource and starts an async prepare. A
     * failure before prepare reaches onReady with errorCode and uri set for message 28, and log
     * gathers step markers for the event logged with code 252.
     */
    public abstract class TrackSource {
        public Track track;
        /**
         * Stays -1 until a failure sets 9, 11 or 12; onReady forwards it as arg1 of message 28.
         */
        public int errorCode;
        /**
         * Holds the error text that message 28 shows on failure; DirectTrackSource.getUri returns
         * it.
         */
        public String uri;
        public boolean logEnabled;
        public boolean prepared;
        public StringBuffer log;
        public boolean cancelled;
        /**
         * The creation time in milliseconds as text, passed to the engine's prepare.
         */
        public String sessionKey;
        public boolean stopRequested;

        public TrackSource(final Track track) {
            this.errorCode = -1;
            this.logEnabled = true;
            this.prepared = false;
            this.cancelled = false;
            this.stopRequested = false;
            this.track = track;
            this.uri = null;
            this.log = new StringBuffer();
            this.sessionKey = "" + System.currentTimeMillis();
            new EventLogger();
        }

        public abstract void open();

        public void cancel() {
        }

        public abstract String getUri();

        public abstract String getLogTag();

        public abstract void onError(Exception e);

        /**
         * Runs when preparation ends; prepareSource also calls it after a setSource failure. Only
         * a source whose track id matches the current track acts: loading is cleared, the stall
         * flag is reset, and the notification and session are refreshed. A pending stop then sends
         * message 29, a cancelled source sends event 10 on the main looper, and any other source
         * sends message 28 with errorCode and getUri. currentTrack must be non-null.
         */
        public void onReady() {
            this.log.toString();
            if (this.logEnabled) {
                this.log.toString();
                FeatureFlags f = FeatureFlags.getInstance();
                this.log.append("__LIB:").append(f.get("play2"));
                EventLogger el = new EventLogger();
                el.log(252, this.log.toString());
            }

            if (this.track != null) {
                if (this.track.id == currentTrack.id) {
                    pendingPosition = 0;

                    stalled = false;
                    updateNotification(false, null);
                    loadAlbumArt(false);

                    if (this.stopRequested) {
                        handler.obtainMessage(29).sendToTarget();
                    }
                    else {
                        lastPosition = this.track.id;
                        if (this.cancelled) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyListeners(10);
                                }
                            });
                        }
                        else {
                            if (this.logEnabled) {
                                this.log.toString();
                                FeatureFlags f = FeatureFlags.getInstance();
                                this.log.append("__LIB:").append(f.get("play2"));
                                final EventLogger el = new EventLogger();
                                el.log(252, this.log.toString());
                            }
                            final Message msg = Message.obtain();
                            msg.what = 28;
                            msg.arg1 = this.errorCode;
                            msg.obj = this.getUri();
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        }

        public void prepareSource(String url) {
            this.log.append(" 3 ").append("PL:").append(player.getType()).append("__");
            // Stops here if the source's track has been replaced or the source was cancelled.
            if (this.track != currentTrack || this.cancelled) {
                return;
            }
            this.log.append("4");
            // The engine is reset when the wrapper is ready, and rebuilt through resetPlayer
            // otherwise.
            if (player.isReady()) {
                player.engine.reset();
            }
            else {
                resetPlayer();
            }
            this.log.append("init:").append(player.getType()).append("__").append(this.track.title)
                    .append("__");
            this.log.append(" 5 ");
            // A cancelled source goes on to prepare even if setSource failed; a non-cancelled
            // failure goes to onReady, which reports the stored error. The prepare is
            // asynchronous, and PrepareCallback receives this source and the url.
            if (this.setSource(url) || this.cancelled) {
                this.log.append(" 6 ");
                player.engine.prepare(this.sessionKey, new PrepareCallback(this, url));
            }
            else {
                this.log.append(" 5.100 ");
                this.onReady();
            }
        }

        public boolean setSource(String url) {
            this.log.append(url).append(" ");
            try {
                boolean direct = url.startsWith(LocaleConfig.getInstance().localPrefix);
                if (!direct) {
                    AppConfig.getInstance();
                    direct = url.startsWith("file://");
                }
                if (!direct) {
                    this.log.append("5.2.1 ");
                    player.engine.setDataSource(PlaybackService.this.app, Uri.parse(url));
                    this.log.append("5.2.2 ");
                }
                else {
                    this.log.append("5.1.1 ");
                    player.engine.setDataSource(url);
                    this.log.append("5.1.2 ");
                }
            }
            catch (Exception e) {
                final String message = e.getMessage();
                this.log.append("5.3 ");
                // The class is matched by its simple name, so IOException subclasses such as
                // FileNotFoundException take the general branch below. For a setDataSource
                // failure, a missing or unresolvable file gives error 9 and turns logging off.
                if (e.getClass().getSimpleName().equals("IOException")
                        && message != null && message.contains("setDataSource failed")) {
                    this.log.append("5.4 ");
                    final String fileName = FileUtils.getPath(Uri.parse(url));
                    if (fileName == null || !new File(fileName).exists()) {
                        this.errorCode = 9;
                        this.uri = LocaleConfig.getInstance().corruptedFileMessage;
                        this.logEnabled = false;
                        this.log.append("5.4.100  ").append("Corrupted file").append("   ")
                                .append(e.getMessage()).append("   ")
                                .append(e.getClass().getSimpleName()).append("  ");
                        return false;
                    }
                    this.log.append("5.5 ");
                    // With that status text, retries first with the resolved path, then with a
                    // FileDescriptor taken from a stream on the file; if both fail, the result is
                    // error 9.
                    if (message.contains("status=0x80000000")) {
                        try {
                            this.log.append("5.6 ");
                            player.engine.reset();
                            player.engine.setDataSource(fileName);
                        }
                        catch (Exception e2) {
                            this.log.append("5.7 ");
                            try {
                                final File file = new File(fileName);
                                final FileInputStream fis = new FileInputStream(file);
                                player.engine.reset();
                                player.engine.setDataSource(fis.getFD());
                                fis.close();
                                this.log.append("5.8 ");
                            }
                            catch (Exception e3) {
                                this.errorCode = 9;
                                this.uri = LocaleConfig.getInstance().corruptedFileMessage;
                                this.log.append("5.7.100  ").append("Corrupted file").append("   ")
                                        .append(e2.getMessage()).append("   ")
                                        .append(e2.getClass().getSimpleName()).append("  ")
                                        .append("path ").append(fileName).append("/")
                                        .append(
                                                PlaybackService.this.getCodecInfo(fileName))
                                        .append(" ");
                                return false;
                            }
                        }
                    }
                    else {
                        // Any other setDataSource failure gives error 9.
                        this.errorCode = 9;
                        this.uri = LocaleConfig.getInstance().corruptedFileMessage;
                        this.log.append("5.5.100  ").append("Corrupted file").append("   ")
                                .append(e.getMessage()).append("   ")
                                .append(e.getClass().getSimpleName()).append("  ")
                                .append("path ").append(fileName).append(" ");
                        return false;
                    }
                }
                else {
                    // Any other exception also gives error 9, and the log records the resolved
                    // path and whether it exists.
                    this.errorCode = 9;
                    this.uri = LocaleConfig.getInstance().corruptedFileMessage;
                    final String fileName = FileUtils.getPath(Uri.parse(url));
                    this.log.append("5.3.100  ").append("Corrupted file").append("   ")
                            .append(e.getMessage()).append("   ")
                            .append(e.getClass().getSimpleName()).append("  ")
                            .append("path ")
                            .append((fileName == null) ? "null"
                                    : fileName + "/" + new File(fileName).exists())
                            .append(" ");
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Source for tracks other than type 5; it plays the track's own play URI.
     */
    public class DirectTrackSource extends TrackSource {
        public DirectTrackSource(final Track track) {
            super(track);
        }

        @Override
        public void open() {
            final String trackUri = this.track.getPlayUri();
            // With no play URI, nothing is prepared and onReady is not called from here; uri gets
            // a placeholder text only if no text is set yet.
            if (trackUri != null) {
                this.prepareSource(trackUri);
            }
            else {
                this.uri = (this.uri == null) ? "NULL DIRECT URI" : this.uri;
            }
        }

        @Override
        public String getUri() {
            return this.uri;
        }

        /**
         * Ignored once the source is cancelled. Only an IOException whose message contains Prepare
         * failed and status=0x1 is classified, by probing the service's current track file with
         * getCodecInfo. Text containing Stream not found gives 11 and anything else gives 12, each
         * with its localized message. Other errors only add to the log.
         */
        @Override
        public void onError(final Exception e) {
            if (this.cancelled) {
                return;
            }
            final String message = e.getMessage();
            this.log.append(" 9  ").append(e.getClass().getSimpleName()).append(" :: ").append(message).append("   ");
            if (e.getClass().getSimpleName().equals("IOException") && message != null && message.contains("Prepare failed") && message.contains("status=0x1")) {
                final String fileName = FileUtils.getPath(Uri.parse(PlaybackService.this.currentTrack.getPlayUri()));
                if (fileName != null) {
                    String codecInfo = PlaybackService.this.getCodecInfo(fileName);
                    this.log.append("codec: ").append(codecInfo).append(" ");
                    if (codecInfo.contains("Stream not found")) {
                        this.errorCode = 11;
                        this.uri = PlaybackService.this.app.getLocalizedString(R.string.elidufantio__o);
                    }
                    else {
                        this.errorCode = 12;
                        this.uri = PlaybackService.this.app.getLocalizedString(R.string.utpritts_mofdneu_ao_doproa);
                    }
                }
            }
        }

        /**
         * playTrack writes this prefix into the log first.
         */
        @Override
        public String getLogTag() {
            return "LT: ";
        }
    }

}
