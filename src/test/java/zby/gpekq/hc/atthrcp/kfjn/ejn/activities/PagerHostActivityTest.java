/*
 * Robolectric tests for the full-screen player, reached the way a user reaches it from the main
 * screen. The setup puts three songs on the device and runs the launch activity. It registers a
 * raw audio format for every library track with the shadow media extractor. It then starts the
 * player service and the main activity from the intents that launching recorded. openOn plays one
 * row of the tracks page, follows the player bar's intent into PagerHostActivity and lays its
 * window out at 480 by 800, so pager pages have positions. The library lists the songs as Evening,
 * Morning, Rain, which is why row 0 plays Evening.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.activities;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.musicapp.player.main.core.base.LaunchActivity;
import com.zz.invenio.carmen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.player.AppBase;
import app.player.ui.LoopPageChangeListener;
import app.player.ui.model.Track;
import mediastore.Songs;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

import static mediastore.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagerHostActivityTest
{
    private App app;
    private MainActivity main;
    private ServiceController<AppBase.PlayerService> service;

    @Before
    public void startTheApp() throws Exception {
        this.app = App.instance;
        Songs.putOnDevice(this.app, "Music/Morning/Ana/Light/3", "Music/Evening/Ana/Light/2", "Download/Rain/Ben/Weather/4");
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Each track gets a mono 8000 Hz raw format with no sample bytes, which is what the deep
        // track text is later expected to describe.
        for (final Track track : this.app.library.tracks) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(track.path), MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[0]);
        }
        // Robolectric does not run a service by itself, so the service is built from the intent
        // the app started and given a start command with flags 0 and start id 1.
        this.service = Robolectric.buildService(AppBase.PlayerService.class, shadowOf(this.app).getNextStartedService()).create().startCommand(0, 1);
        // Building from the launch activity's recorded intent gives the main screen whatever
        // extras the launch passed.
        this.main = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().visible().get();
        idle();
    }

    /** Plays a song from the tracks page, then taps the player bar and follows it to the full player. */
    private PagerHostActivity openOn(final int row) {
        // Page 3 of the main pager is the tracks page; the RecyclerView has no children until it
        // is measured and laid out, so getChildAt(row) would be null without the next two steps.
        this.main.pager.setCurrentItem(3, false);
        idle();
        final RecyclerView tracks = this.main.pages.getRenderer(false, 3).list;
        tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 480, 800);
        tracks.getChildAt(row).performClick();
        idle();
        this.main.findViewById(R.id.player_layout).performClick();
        // The click only records the intent, so the full player is built from it by hand.
        final Intent intent = shadowOf(this.main).getNextStartedActivity();
        final ActivityController<PagerHostActivity> controller = Robolectric.buildActivity(PagerHostActivity.class, intent).setup().visible();
        final View screen = controller.get().getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return controller.get();
    }

    /**
     * The page in view is the child whose left edge equals the pager's scroll offset; mid-scroll
     * no child matches and null comes back.
     */
    private static String shownTitle(final PagerHostActivity player) {
        for (int i = 0; i < player.pager.getChildCount(); i++) {
            final View page = player.pager.getChildAt(i);
            if (page.getLeft() == player.pager.getScrollX()) {
                return ((TextView)page.findViewById(R.id.tvTitle)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void theBarOpensTheFullPlayerOnThePlayingTrack() throws Exception {
        final PagerHostActivity player = openOn(1);
        // Row 1 was played, and its pager index matches its list index, so the current item is 1
        // of 3.
        assertEquals("Morning", player.currentTrack.title);
        assertEquals(3, player.adapter.getCount());
        assertEquals(1, player.pager.getCurrentItem());
        assertEquals("Morning", shownTitle(player));
        // The format details arrive from background work, so this polls up to 100 times at 20 ms,
        // about two seconds; if they never come the next line fails on null.
        for (int i = 0; i < 100 && player.deepTrackData == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.VISIBLE, player.deepTrackData.getVisibility());
        // The text is the registered format rendered as mime type, sample rate and channel count.
        assertEquals("audio/raw, 8000 Hz, 1 ch", player.deepTrackDataText.getText().toString());
        for (int i = 0; i < 100 && player.coverImage.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull("the cover fades in", player.coverImage.getDrawable());
    }

    /** The frames after the settle time end the settling. */
    private static void settle(final PagerHostActivity player) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.pager.computeScroll();
        player.pager.computeScroll();
        idle();
        final View screen = player.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // A fresh layout moves page edges to the settled item, which shownTitle relies on.
        screen.layout(0, 0, 480, 800);
    }

    @Test
    public void swipingPlaysTheNextOrPreviousTrackAroundTheEnds() {
        final PagerHostActivity player = openOn(0);
        for (final String next : new String[]{"Morning", "Rain"}) {
            // Dragging 400 of the 480 pixels leftward is past half a page, so the pager settles on
            // the next item: Evening to Morning, then Morning to Rain.
            player.pager.beginFakeDrag();
            player.pager.fakeDragBy(-400);
            player.pager.endFakeDrag();
            settle(player);
            assertEquals(next, this.app.playerService.getTrack().title);
            assertEquals("the page shows the track that plays", next, shownTitle(player));
        }
        // A drag at the first page that never moves is expected to wrap to the last page, index 2,
        // and play Rain.
        player.pager.setCurrentItem(0, false);
        player.pager.beginFakeDrag();
        player.pager.endFakeDrag();
        settle(player);
        assertEquals("the first page wraps to the last", "Rain", this.app.playerService.getTrack().title);
        assertEquals(2, player.pager.getCurrentItem());
    }

    @Test
    public void thePagerWrapsAtBothEnds() {
        final PagerHostActivity player = openOn(0);
        // The listener is fed scroll states by hand: 1 is dragging, 2 settling and 0 idle, as in
        // ViewPager.
        final LoopPageChangeListener pages = new LoopPageChangeListener(player);
        // A drag that starts on the last page and settles on the first counts as next, so the
        // first track, Evening, plays.
        player.pager.setCurrentItem(2, false);
        pages.onPageScrollStateChanged(1);
        player.pager.setCurrentItem(0, false);
        pages.onPageScrollStateChanged(2);
        idle();
        assertEquals("last to first is next", "Evening", this.app.playerService.getTrack().title);
        pages.onPageScrollStateChanged(1);
        player.pager.setCurrentItem(2, false);
        pages.onPageScrollStateChanged(2);
        idle();
        assertEquals("first to last is previous", "Rain", this.app.playerService.getTrack().title);
        // Dragging then going idle without settling, while on the last page, is expected to wrap
        // to page 0.
        pages.onPageScrollStateChanged(1);
        pages.onPageScrollStateChanged(0);
        idle();
        assertEquals("a drag at the last page that never moved wraps to the first", 0, player.pager.getCurrentItem());
        assertEquals("Evening", this.app.playerService.getTrack().title);
    }

    /**
     * Idling first lets a dialog posted by the previous click be shown before the latest one is
     * taken; button is an AlertDialog BUTTON_ constant.
     */
    private static void answer(final int button) {
        idle();
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void theExitDialogStopsThePlayerAndClosesTheApp() {
        final PagerHostActivity player = openOn(0);
        player.findViewById(R.id.exit_app).performClick();
        // The negative answer keeps the player open; only the positive one finishes it and stops
        // the service from inside.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(!player.isFinishing());
        player.findViewById(R.id.exit_app).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(this.service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutThePlayerServiceTheFullPlayerClosesTheApp() {
        final PagerHostActivity player = openOn(1);
        // With the service destroyed under an open player, a dialog is expected whose positive
        // answer finishes the activity.
        this.service.destroy();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue("the service went away", player.isFinishing());
        // A player started with no intent and no service also asks, then finishes.
        final PagerHostActivity reopened = Robolectric.buildActivity(PagerHostActivity.class).setup().get();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue("no service to resume", reopened.isFinishing());
    }
}
