/*
 * A player bar view that shows the player service's current track, a progress bar,
 * previous/play/next buttons, a play-mode indicator and a per-track options menu. The constructor
 * binds to the host's player service, inflates the layout and starts a Handler loop on message 22
 * that polls the playback position and redraws progress. Attaching the view restarts that loop and
 * detaching it stops the loop. Button taps are forwarded to the service, and the service reports
 * back through onPlaybackEvent, whose flag value decides what is redrawn (track, play button,
 * mode) or whether the player is torn down. currentTrack is the state shared by setTrack,
 * updatePlayButton, onClick and the event handler.
 */
package app.player.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zz.invenio.carmen.R;

import java.util.HashSet;
import java.util.Objects;

import app.player.AppBase;
import app.image.ImageLoadQueue;
import app.player.ui.model.ItemRegistry;
import app.player.ui.model.Track;
import app.ui.menu.TrackMenuListener;
import app.player.ui.events.PlaybackListener;
import app.player.ui.popup.EntityPopupMenu;
import app.locale.LocaleConfig;
import app.util.log.Logger;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import com.musicapp.player.main.core.base.LaunchActivity;
import player.image.ImageLoader;
import player.widget.view.ColoredView;

public class PlayerControlView extends LinearLayout implements View.OnClickListener, PlaybackListener {
    public ImageView titleImage = null;
    public ProgressBar songProgress;
    /**
     * Progress bar displayed during track loading.
     */
    public ProgressBar loadProgress;
    public TextView titleText;
    public TextView artistText;
    public AppBase host;
    public AppBase.PlayerService playerService;
    public ColoredView playButton;
    public ColoredView trackSettingsButton;
    /**
     * The currently selected song.
     */
    public Track currentTrack;
    /**
     * Each message 22 reads the service and posts the next one, so one queued message keeps one
     * loop running. A loop ends only when the service is not ready at delivery time.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // progress update, re-posted while the player is ready
                case 22:
                    // When the service is not ready, nothing is re-posted and the loop stops. It
                    // starts again on attach or on playback events 1 and 2.
                    if ( ((App) host).playerService.isReady() ) {
                        // While paused, both the position and the duration become 0, so the
                        // duration check below skips the update and the bar keeps its last value.
                        int position = playerService.isPlaying() ?
                                playerService.player.getPosition() : 0;

                        Track track = playerService.getTrack();
                        if ( track == null ) {
                            Logger.getInstance().log(4, track);
                        }
                        int duration = playerService.isPlaying() && track != null ? (int) track.duration : 0;
                        // Progress is scaled to the bar's maximum of 1000, and the multiplication
                        // is done in long so that position*1000 cannot overflow an int. For
                        // example, position 30000 with duration 120000 gives 3000000/120000 = 250.
                        if ( songProgress != null && duration > 0 )
                            songProgress.setProgress((int) ((position * 1000L) / duration));

                        // While playing, the position is polled every 1000 ms, or every 2000 ms
                        // when SDK_INT is 28. When ready but not playing, it is polled every 100
                        // ms.
                        if ( playerService.isPlaying() )
                            sendMessageDelayed(obtainMessage(22), Build.VERSION.SDK_INT == 28 ? 2000 : 1000);
                        else
                            sendEmptyMessageDelayed(22, 100);

                    }
                    break;

            }
        }
    };
    public PlayerListActivity owner;

    public PlayerControlView(AppBase context) {
        super(context);

        host = context;
        playerService = ((App) context).playerService;
        // Without a service the host is sent back to the launch screen and finished, and the view
        // is left empty.
        if ( playerService == null ) {
            // no player service: restart from the launch screen
            AppHost host = (AppHost) context.activity;
            Intent intent = new Intent(host, LaunchActivity.class);
            host.startActivity(intent);
            host.detachPlayer();
            host.finish();
            return;
        }

        // songProgress, loadProgress, titleText, titleImage and artistText are later used without
        // null checks, so the layout must contain those ids. The buttons and the click area are
        // null-checked and may be absent.
        inflate(host,
                R.layout.player_controller_layout,
                this);

        songProgress = findViewById(R.id.songProgress);
        songProgress.setMax(1000);
        loadProgress = findViewById(R.id.load_track_progress);
        // SRC_IN tints the bar's drawable with the theme's accent colour.
        songProgress.getProgressDrawable().setColorFilter(App.instance.theme.accentColor, PorterDuff.Mode.SRC_IN);
        LinearLayout layout = findViewById(R.id.player_layout);
        layout.setBackgroundColor(App.instance.theme.backgroundColor);
        titleText = findViewById(R.id.tvTitle);
        titleImage = findViewById(R.id.imTitle);
        artistText = findViewById(R.id.tvArtist);
        titleImage.setScaleType(ImageView.ScaleType.FIT_XY);

        trackSettingsButton = findViewById(R.id.trackSettings);
        if ( trackSettingsButton != null )
            trackSettingsButton.setOnClickListener(this);

        View btn = findViewById(R.id.btn_prev);
        if ( btn != null )
            btn.setOnClickListener(this);

        playButton = findViewById(R.id.btn_play);
        if ( playButton != null )
            playButton.setOnClickListener(this);

        btn = findViewById(R.id.btn_next);
        if ( btn != null )
            btn.setOnClickListener(this);

        layout = findViewById(R.id.player_layout);
        if (layout != null)
            layout.setOnClickListener(new PlayerLayoutClickListener(this));

        // This first tick is queued before the view is attached. onAttachedToWindow clears it and
        // queues a fresh one, so only one loop is left running.
        progressHandler.sendEmptyMessage(22);
        updatePlayerMode();
    }

    /** The progress loop runs while the bar is on screen. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing before sending leaves at most one pending tick, so repeated attaches do not
        // stack up parallel loops.
        progressHandler.removeMessages(22);
        if ( ((App) host).playerService != null )
            progressHandler.sendEmptyMessage(22);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are removed so the handler stops polling the service for a view that is
        // off screen.
        progressHandler.removeMessages(22);
        super.onDetachedFromWindow();
    }

    /**
     * Displays the specified track.
     *
     * @param track track to display.
     */

    public void setTrack(Track track) {
        currentTrack = track;
        if ( currentTrack == null ) {
            Logger.getInstance().log(3, currentTrack);
        }

        // The settings button is shown only when ItemRegistry reports the track as neither cached
        // nor pending. Playback event 1 applies the same rule.
        if ( !ItemRegistry.getInstance().isCached(currentTrack) && !ItemRegistry.getInstance().isPending(currentTrack) ) {
            trackSettingsButton.setVisibility(VISIBLE);
        } else
            trackSettingsButton.setVisibility(View.GONE);

        titleText.setText(currentTrack.title);
        artistText.setText(currentTrack.artist);
        updatePlayButton();

        // Cover art is queued here rather than loaded. A request for titleImage, carrying the
        // owner, the track and a placeholder drawable, is appended to the queue's request list.
        ImageLoadQueue queue = ImageLoader.getQueue();

        ImageLoadQueue.ImageRequest imageRequest = Objects.requireNonNull(queue).new ImageRequest(titleImage, owner, currentTrack,
                R.drawable.erplmiv_cekaws_tral, 10);

        queue.requests.add(imageRequest);
    }

    /**
     * Maps the service's mode to the indicator icons. Mode 3 hides the indicator's parent
     * container, modes 0, 1 and 2 each show one icon, and mode 4 shows two icons: mode 2's icon
     * plus mode 0's as the second. Any other value leaves the views unchanged.
     */
    public final void updatePlayerMode() {
        int mode = playerService.getPlayerMode();

        ImageView imagePlayMode = findViewById(R.id.playerMode);
        ImageView imagePlayModeSecond = findViewById(R.id.playerModeSecond);

        switch (mode) {
            case 3:
                ((View) imagePlayMode.getParent()).setVisibility(GONE);
                break;
            case 0:
                ((View) imagePlayMode.getParent()).setVisibility(VISIBLE);
                imagePlayMode.setImageResource(R.drawable.arcp_eite);
                imagePlayModeSecond.setVisibility(GONE);
                break;
            case 1:
                ((View) imagePlayMode.getParent()).setVisibility(VISIBLE);
                imagePlayMode.setImageResource(R.drawable.pceneari_te_o);
                imagePlayModeSecond.setVisibility(GONE);
                break;
            case 2:
                ((View) imagePlayMode.getParent()).setVisibility(VISIBLE);
                imagePlayMode.setImageResource(R.drawable.ec_filufhs);
                imagePlayModeSecond.setVisibility(GONE);
                break;
            case 4:
                ((View) imagePlayMode.getParent()).setVisibility(VISIBLE);
                imagePlayMode.setImageResource(R.drawable.ec_filufhs);
                imagePlayModeSecond.setImageResource(R.drawable.arcp_eite);
                imagePlayModeSecond.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Chooses between the play button and the loading spinner. When the service is ready, the
     * button is always shown. When it is not ready and there is no current track, nothing changes.
     * A cached track in cache-only mode gets the button or the spinner depending on its path. Any
     * other track gets the button with a different background.
     */
    public final void updatePlayButton() {
        if ( playerService.isReady() ) {
            playButton.setIcon(R.drawable.kcesulai_acbp_,
                    App.instance.theme.iconTint);
            playButton.setVisibility(View.VISIBLE);
            loadProgress.setVisibility(View.GONE);
        } else if ( currentTrack != null ) {
            if ( ItemRegistry.getInstance().isCached(currentTrack) && playerService.isCacheOnly() ) {
                String path = currentTrack.getPath();

                // A null path, or one that starts with LocaleConfig's baseHost, falls through to
                // the spinner branch.
                if ( path != null && !path.startsWith(LocaleConfig.getInstance().baseHost) ) {
                    loadProgress.setVisibility(View.GONE);
                    playButton.setVisibility(VISIBLE);
                } else {
                    loadProgress.setVisibility(VISIBLE);
                    playButton.setVisibility(GONE);
                }
            } else {
                playButton.setBackgroundResource(R.drawable.acyclrr_pol_wbai_ak);
                playButton.setVisibility(View.VISIBLE);
                loadProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_prev:
                playerService.skipPrevious();
                break;
            case R.id.btn_play:
                // With no track set, the service's current track is used instead. If that is also
                // null, the service is stopped and nothing is played.
                if ( currentTrack == null ) {
                    currentTrack = ((App) host).playerService.getTrack();
                    if ( currentTrack == null ) {
                        ((App) host).playerService.stop();

                        return;
                    }
                }

                playerService.play(currentTrack);
                break;
            case R.id.btn_next:
                playerService.skipNext();
                break;

            case R.id.trackSettings: {
                // The menu opens only when there is a current track and a live host activity,
                // because both are handed to the menu and its listener.
                if ( currentTrack != null && host.activity != null ) {
                    final BaseActivity activity = host.activity;
                    EntityPopupMenu popupMenu = new EntityPopupMenu(activity, view);
                    popupMenu.inflate(R.menu.context_menu);
                    MenuItem title = popupMenu.getMenu().findItem(R.id.menu_title);
                    SpannableString s = new SpannableString(host.getLocalizedString(R.string.emgtsd_omieettndse_itwurt_li_nn));
                    // The accent colour spans the whole title string, from 0 to its length.
                    s.setSpan(new ForegroundColorSpan(host.theme.accentColor), 0, s.length(), 0);
                    title.setTitle(s);

                    popupMenu.getMenu().findItem(R.id.menu_rename).setTitle(host.getLocalizedString(R.string.roumidmr__eetamneenn_dw));
                    popupMenu.getMenu().findItem(R.id.menu_delete).setTitle(host.getLocalizedString(R.string.routidmd__eetemleenn_dw));
                    popupMenu.getMenu().findItem(R.id.menu_share).setTitle(host.getLocalizedString(R.string.twasm_rudrhoinden_e_me));
                    popupMenu.getMenu().findItem(R.id.file_details).setTitle(host.getLocalizedString(R.string.eastn_lmo__irdeenietf_mddulwi));
                    popupMenu.getMenu().findItem(R.id.menu_remove_from_playlist).setVisible(false);

                    popupMenu.getMenu().findItem(R.id.menu_edit).setTitle(host.getLocalizedString(R.string.trge_entimoucn_o_on_e_irneuwddt_mitdr));
                    popupMenu.getMenu().findItem(R.id.menu_tag_edit).setTitle(host.getLocalizedString(R.string.ndmteuswiadtid_mogrt_e_n_e));
                    popupMenu.getMenu().findItem(R.id.menu_format_conversion).setTitle(host.getLocalizedString(R.string.ndmrrutw_mtfcd_voaroee_non));
                    popupMenu.getMenu().findItem(R.id.menu_lyrics).setTitle(host.getLocalizedString(R.string.nrsmcul_yie));
                    popupMenu.getMenu().findItem(R.id.menu_assign_to).setTitle(host.getLocalizedString(R.string.em_tddeomaetf_ndse_itwuru_la_ns));
                    popupMenu.getMenu().findItem(R.id.menu_add_to_playlist).setTitle(host.getLocalizedString(R.string.wtd_ndd_r_iautaes_lnop_eydmlmtoi));
                    popupMenu.getMenu().findItem(R.id.menu_remove_from_playlist).setTitle(host.getLocalizedString(R.string.trfl_enrimoernooplmy__sv_euwdit_memda));
                    // Item clicks go to a TrackMenuListener bound to the track that was current
                    // when the menu opened, so a later track change does not redirect the chosen
                    // action.
                    popupMenu.setOnMenuItemClickListener(new TrackMenuListener((AppHost) activity, currentTrack));

                    popupMenu.show(activity);

                }
            }
            break;
        }
    }

    @Override
    public void onPlaybackEvent(Track track, int flags) {
        // A null track makes the view remove itself from the service's listener set, if that set
        // exists, and then asks the host to close the player.
        if ( track == null ) {
            HashSet<PlaybackListener> listeners = ((App) host).playerService.outer.playbackListeners;
            if ( listeners != null )
                listeners.remove(this);

            host.finishPlayer();
        } else {
            // The flag decides how much is redrawn. Flags 6 and 8 do a full setTrack, and flags 3,
            // 10 and 4 only refresh the play button.
            switch (flags) {
                case 6:
                    setTrack(track);
                    break;

                // This updates the stored track, the settings button and the play button but not
                // the title, artist or cover. It then queues a tick to restart the progress loop.
                case 1:
                    currentTrack = track;
                    if ( !ItemRegistry.getInstance().isCached(currentTrack) && !ItemRegistry.getInstance().isPending(currentTrack) ) {
                        trackSettingsButton.setVisibility(VISIBLE);
                    } else
                        trackSettingsButton.setVisibility(View.GONE);
                    updatePlayButton();

                    // The tick is sent without clearing pending ones, so if a loop is already
                    // queued a second tick joins it.
                    progressHandler.sendEmptyMessage(22);
                    break;

                case 3:
                case 10:
                    updatePlayButton();
                    break;

                case 4:
                    updatePlayButton();
                    break;

                case 5:
                    updatePlayerMode();
                    break;

                case 8:
                    setTrack(track);
                    break;

                // The owning list activity is detached, the player is closed and the owner
                // reference is cleared. Later setTrack calls then pass a null owner to their image
                // requests.
                case 7:
                    if ( owner != null )
                        owner.detachPlayer();
                    host.finishPlayer();
                    owner = null;
                    break;

                case 2:
                    // This stores the new track and refreshes only the play button, without
                    // changing the settings button, then queues a tick to resume progress polling.
                    currentTrack = track;
                    updatePlayButton();

                    progressHandler.sendEmptyMessage(22);
                    break;
            }
        }
    }
}
