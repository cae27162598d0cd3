/*
 * Shows the track that is playing as one page of a pager filled from the player service's queue,
 * with its cover and its codec details. onResume registers the screen as a playback listener and
 * shows the current track, and onPause removes it again. show rebuilds the pages from the queue
 * and queues a cover load that comes back through handleMessage. It also starts a thread that
 * loads the codec details. Playback events lead back into show. The pager's page moves call
 * onNextPage and onPreviousPage, which play the page now on show.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zz.invenio.carmen.R;

import app.image.ImageLoadQueue;
import app.player.dialog.AlertDialogBuilder;
import app.player.ui.DeepTrackDataLoader;
import app.player.ui.ExitDialogListener;
import app.player.ui.FadeInListener;
import app.player.ui.LoopPageChangeListener;
import app.player.ui.ReloadDialogListener;
import app.player.ui.ResumeDialogListener;
import app.player.ui.events.PlaybackListener;
import app.player.ui.model.Track;
import player.image.ImageLoader;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;

/**
 * The full player: the play queue as pages, the one on show being the track that plays, under its
 * cover, with the file's codec details. Swiping to another page plays that track.
 */
public class PagerHostActivity extends BaseActivity implements PlaybackListener, Handler.Callback
{
    public static int sharedState;
    public Pager pager;
    public final TrackPages adapter = new TrackPages();
    /** While the pager is dragged or settles. */
    public boolean scrolling;
    public Track currentTrack;
    public ImageView coverImage;
    public Animation fadeInAnimation;
    public LinearLayout deepTrackData;
    public TextView deepTrackDataText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pager_host);
        this.coverImage = this.findViewById(R.id.cover_image);
        // It runs for the same 300 ms as the fade-out made in handleMessage, so the two halves of
        // the cross-fade match.
        this.fadeInAnimation = new AlphaAnimation(0, 1);
        this.fadeInAnimation.setDuration(300);
        this.pager = this.findViewById(R.id.track_pager);
        // The exit button's handler reaches the screen only through pager.host, so this must be
        // set before the button can be clicked.
        this.pager.host = this;
        this.pager.setAdapter(this.adapter);
        this.pager.addOnPageChangeListener(new LoopPageChangeListener(this));
        // Action is an inner class of Pager, so this instance is bound to this screen's pager.
        this.findViewById(R.id.exit_app).setOnClickListener(this.pager.new Action());
    }

    /** Without the player service there is nothing to show: the app is closed. */
    @Override
    public void onResume() {
        super.onResume();
        // The return skips registration, so a screen with no service never joins the listener
        // list.
        if (this.app.playerService == null) {
            this.ask(R.string.player_gone, new ResumeDialogListener(this));
            return;
        }
        // This registration is undone in onPause, so only the screen in the foreground takes
        // playback events.
        this.app.playerService.addListener(this);
        // If the track is the one already shown, show does nothing, so resuming on the same track
        // keeps its pages and cover.
        this.show(this.app.playerService.getTrack());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The service may be gone by the time the screen pauses.
        if (this.app.playerService != null) {
            this.app.playerService.outer.playbackListeners.remove(this);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press its one button, and the button's
     * listener decides what happens next.
     */
    private void ask(final int message, final AlertDialogBuilder.DialogButtonListener listener) {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setMessage(this.getLocalizedString(message));
        dialog.setPositiveButton(this.getLocalizedString(R.string.otunt_bko), listener);
        dialog.cancelable = false;
        this.showDialog(dialog);
    }

    /** The track's page among the queue's, its cover and its codec details. */
    public void show(final Track track) {
        // A repeated event for the same track does not rebuild the pages or load the cover and
        // details again.
        if (track == null || track == this.currentTrack) {
            return;
        }
        // The track is recorded even during a swipe, so the settled page is not shown a second
        // time when its event arrives.
        this.currentTrack = track;
        // A swipe plays its page while the pager settles there: the pager is left to end its scroll.
        if (!this.scrolling) {
            // The pages are a snapshot of the queue as it is now. Because getItemPosition returns
            // POSITION_NONE, notifyDataSetChanged then makes every page again.
            this.adapter.pages = this.app.playerService.queue.toArray(new Track[0]);
            this.adapter.notifyDataSetChanged();
            // The pager jumps without animation to the track's place in the queue. For example,
            // with a queue of A, B and C, track C selects page 2.
            this.pager.setCurrentItem(this.app.playerService.queue.indexOf(track), false);
        }
        final ImageLoadQueue covers = ImageLoader.getQueue();
        // The Handler takes this screen as its callback, so the loaded cover is delivered to
        // handleMessage.
        covers.requests.add(covers.new ImageRequest(track.getArtUri(true), new Handler(this), track, R.drawable.erplmiv_cekaws_tral, 1));
        // A new thread is started for each shown track, which keeps reading the file's codec
        // details off the calling thread.
        new Thread(new DeepTrackDataLoader(this, track.path)).start();
    }

    /** A loaded cover replaces the one on show with a cross-fade. */
    @Override
    public boolean handleMessage(final Message msg) {
        // msg.obj must be a Bitmap. It goes to the FadeInListener on the fade-out, so the new
        // cover is handled through that animation's callbacks and not at once.
        final Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new FadeInListener(this, (Bitmap)msg.obj));
        this.coverImage.startAnimation(fadeOut);
        return true;
    }

    @Override
    public void onPlaybackEvent(final Track track, final int event) {
        // Only events 2 and 6 show a track, and event 7 asks the user to reload. Every other event
        // is ignored.
        if (event == 2 || event == 6) {
            this.show(track);
        }
        else if (event == 7) {
            this.ask(R.string.player_gone, new ReloadDialogListener(this));
        }
    }

    /**
     * Both directions do the same thing: whatever page is current after the move is played.
     */
    public void onNextPage() {
        this.playShownPage();
    }

    public void onPreviousPage() {
        this.playShownPage();
    }

    private void playShownPage() {
        // This relies on pages matching the pager's positions, which show keeps true by rebuilding
        // both together.
        this.app.playerService.playTrack(0, this.adapter.pages[this.pager.getCurrentItem()]);
    }

    /** Stops the player and closes the app's screens. */
    public void exitApp() {
        // finishAffinity closes this screen and the screens below it in the same task, even when
        // no service is left to stop.
        if (this.app.playerService != null) {
            this.app.playerService.stopService();
        }
        this.finishAffinity();
    }

    /** The track pager, knowing its screen. */
    public static class Pager extends ViewPager
    {
        /**
         * Set by the screen's onCreate. It is null until then.
         */
        public PagerHostActivity host;

        public Pager(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        /** The exit button: it asks before the app is closed. */
        public class Action implements View.OnClickListener
        {
            /**
             * Holds the enclosing pager, so the dialog and ExitDialogListener can reach its host.
             */
            public final Pager pager = Pager.this;

            @Override
            public void onClick(final View view) {
                final AlertDialogBuilder dialog = new AlertDialogBuilder(this.pager.host);
                dialog.setMessage(this.pager.host.getLocalizedString(R.string.exit_question));
                // The confirming button hands this Action to ExitDialogListener. The other button
                // has no listener and only closes the dialog.
                dialog.setPositiveButton(this.pager.host.getLocalizedString(R.string.otunt_bko), new ExitDialogListener(this));
                dialog.setNegativeButton(this.pager.host.getLocalizedString(R.string.nuoe_ctbtalnc), null);
                this.pager.host.showDialog(dialog);
            }
        }
    }

    /** A page for each track of the queue: its title over its artist. */
    public class TrackPages extends PagerAdapter
    {
        /**
         * Starts empty, so the pager has no pages until the first show.
         */
        public Track[] pages = new Track[0];

        @Override
        public int getCount() {
            return this.pages.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
            // instantiateItem returns the page view itself, so the view is its own key.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
            // The page is inflated without attaching and then added explicitly, because the pager
            // expects instantiateItem to add it.
            final View page = PagerHostActivity.this.getLayoutInflater().inflate(R.layout.track_page, container, false);
            ((TextView)page.findViewById(R.id.tvTitle)).setText(this.pages[position].title);
            ((TextView)page.findViewById(R.id.tvArtist)).setText(this.pages[position].artist);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
            container.removeView((View)object);
        }

        /** The queue changed: every page is made again. */
        @Override
        public int getItemPosition(@NonNull final Object object) {
            // Since no page ever keeps its position, a change in the queue cannot leave a stale
            // title on screen.
            return POSITION_NONE;
        }
    }
}
