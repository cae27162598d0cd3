/*
 * Drives the playback service under Robolectric. Setup puts three WAV songs of 3, 2 and 4 seconds
 * on the device, launches the app so that it starts the service, and records each playback event
 * number the app reports. Tests then play library tracks by index and check the result through the
 * service, its media session, the session callback fed with key intents, audio focus changes, the
 * notification's broadcasts, and failures from an unreadable file or a failed prepare. The main
 * looper must be idled after a call that posts work, before its result is checked.
 */
package app.player;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.musicapp.player.main.core.base.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import app.player.ui.model.Track;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest
{
    private App app;
    private AppBase.PlayerService service;
    private final ArrayList<Integer> events = new ArrayList<>();

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/A/Ana/L/3", "Music/B/Ana/L/2", "Music/C/Ben/W/4");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // LaunchActivity's setup asks for the service. Its intent is taken from the shadow app and
        // used to create and start the service as the system would, so the app's own playerService
        // field refers to this instance.
        final Intent started = shadowOf(this.app).getNextStartedService();
        this.service = Robolectric.buildService(AppBase.PlayerService.class, started).create().startCommand(0, 1).get();
        // The listener is added only after startup, so events holds just what each test triggers,
        // in order.
        this.app.playbackListeners.add((track, event) -> this.events.add(event));
    }

    /**
     * Runs the tasks queued on the main looper now; playback results posted there aren't visible
     * until this runs.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Indexes into the library's track list, which the app built from the three songs.
     */
    private Track track(final int index) {
        return this.app.library.tracks.get(index);
    }

    @Test
    public void aLibraryTrackPlaysAndTheSessionCarriesIt() {
        assertSame(this.service, this.app.playerService);
        this.service.playTrack(0, track(1));
        idle();
        // Playing gives two events, 6 then 2, and the exact list shows that nothing else came
        // between them.
        assertEquals("[6, 2]", this.events.toString());
        assertTrue(this.service.isPlaying());
        assertSame(track(1), this.service.getTrack());
        // 2000 ms is the two seconds times 1000 that putOnDevice registered with
        // ShadowMediaPlayer, so track(1) is the two-second song.
        assertEquals(2000, this.service.getDuration());
        assertTrue(this.service.mediaSession.isActive());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, this.service.mediaSession.getController().getPlaybackState().getState());
    }

    /** A headset key as the session hands it to its callback (the host can't dispatch one to a session). */
    private void press(final int keyCode) {
        // Each key goes down and then up, and onMediaButtonEvent must return true for both,
        // meaning the callback took the key.
        for (final int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            assertTrue(this.service.sessionCallback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode))));
        }
    }

    private void waitPastThePressWindow() {
        // Moves the main looper's clock 300 ms ahead so that tasks the key handling posted with a
        // delay get to run; the counted headset presses act only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void theBarsButtonsSkipOverTheQueueWithTheRepeatMode() {
        this.service.playTrack(0, track(2));
        idle();
        // track(2) is last in the queue, so with the default repeat mode skipNext refuses and
        // returns false, while skipPrevious moves to track(1).
        assertFalse(this.service.skipNext());
        assertTrue(this.service.skipPrevious());
        idle();
        assertSame(track(1), this.service.getTrack());
        // With repeatMode 0, skipNext from the last track wraps round to track(0) and keeps
        // playing.
        this.service.repeatMode = 0;
        this.service.playTrack(0, track(2));
        idle();
        assertTrue(this.service.skipNext());
        idle();
        assertSame(track(0), this.service.getTrack());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void mediaButtonsReachTheServiceThroughItsSession() {
        assertTrue(this.service.mediaSession.isActive());
        this.service.playTrack(0, track(0));
        idle();
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitPastThePressWindow();
        assertTrue("PLAY leaves playback on", this.service.isPlaying());
        // HEADSETHOOK presses are counted within the window: one toggles play, two skip ahead,
        // three skip back and four change nothing, as the asserts below check.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        waitPastThePressWindow();
        assertFalse("one press toggles", this.service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitPastThePressWindow();
        assertTrue(this.service.isPlaying());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        waitPastThePressWindow();
        idle();
        assertSame("two presses skip to the next", track(1), this.service.getTrack());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        waitPastThePressWindow();
        idle();
        assertSame("three skip back", track(0), this.service.getTrack());
        for (int i = 0; i < 4; i++) {
            press(KeyEvent.KEYCODE_HEADSETHOOK);
        }
        waitPastThePressWindow();
        assertSame("four do nothing", track(0), this.service.getTrack());
        assertTrue(this.service.isPlaying());
        // MEDIA_NEXT needs no wait for the window, only an idle for the new track, and MEDIA_PAUSE
        // takes effect without either.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        idle();
        assertSame(track(1), this.service.getTrack());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(this.service.isPlaying());
    }

    @Test
    public void losingAudioFocusPausesAndRegainingItResumes() {
        this.service.playTrack(0, track(0));
        idle();
        // A duckable loss keeps playback on, a transient loss pauses it and a gain resumes it.
        // After an explicit pause(), though, a gain leaves it paused.
        this.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(this.service.isPlaying());
        this.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(this.service.isPlaying());
        this.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(this.service.isPlaying());
        this.service.pause();
        this.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("a pause by the user stays", this.service.isPlaying());
    }

    @Test
    public void theNotificationsButtonsAndNoiseControlPlayback() {
        this.service.playTrack(0, track(0));
        idle();
        final Notification shown = shadowOf((NotificationManager)this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The playback notification carries four actions.
        assertEquals(4, shown.actions.length);
        // These broadcasts are limited to the app's package, as the notification's buttons would
        // send them. The first moves to the next track, and the second toggles between pause and
        // play.
        this.app.sendBroadcast(new Intent("_-cn").setPackage(this.app.getPackageName()));
        idle();
        assertSame(track(1), this.service.getTrack());
        this.app.sendBroadcast(new Intent("_-ps").setPackage(this.app.getPackageName()));
        idle();
        assertFalse(this.service.isPlaying());
        this.app.sendBroadcast(new Intent("_-ps").setPackage(this.app.getPackageName()));
        idle();
        assertTrue(this.service.isPlaying());
        // The system's becoming-noisy broadcast, sent when audio is about to leave headphones,
        // pauses playback.
        this.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(this.service.isPlaying());
    }

    @Test
    public void aFileThatCantBeOpenedGivesTheErrorToastAndEvent() throws Exception {
        final Track broken = track(0);
        // The file written here is a valid WAV, but unlike the songs its path has no media info
        // registered with ShadowMediaPlayer, so the player can't open it.
        broken.path = this.app.getFilesDir() + "/broken.wav";
        Songs.write(new java.io.File(broken.path), 1);
        this.service.playTrack(0, broken);
        idle();
        // The same first event 6 arrives, then 9 where a good play gives 2.
        assertEquals("[6, 9]", this.events.toString());
        assertEquals(this.app.getString(com.zz.invenio.carmen.R.string.corrupted_file_message), ShadowToast.getTextOfLatestToast());
        // After the failure the service is neither playing nor left loading.
        assertFalse(this.service.isPlaying() || this.service.isLoading());
    }

    @Test
    public void prepareFailuresAreToldApartByTheFilesStreams() {
        this.service.currentTrack = track(0);
        final PlaybackService.DirectTrackSource source = this.service.new DirectTrackSource(track(0));
        // Both errors carry the same message and differ only in exception type: the IOException
        // gives code 11 and the IllegalStateException gives -1.
        source.onError(new java.io.IOException("Prepare failed.: status=0x1"));
        assertEquals(11, source.errorCode);
        final PlaybackService.DirectTrackSource other = this.service.new DirectTrackSource(track(0));
        other.onError(new IllegalStateException("Prepare failed.: status=0x1"));
        assertEquals(-1, other.errorCode);
    }
}
