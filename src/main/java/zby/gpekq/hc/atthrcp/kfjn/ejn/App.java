package zby.gpekq.hc.atthrcp.kfjn.ejn;

import android.util.LayoutDirection;

import app.music.db.MediaSource;
import app.player.AppBase;
import app.player.ui.PlayerControlView;
import app.player.ui.events.PlaybackListener;
import app.player.ui.model.MediaItem;
import zby.gpekq.hc.atthrcp.kfjn.ejn.xziaj.EntityActivity;

/**
 * The application object: the one instance every screen and service reaches as App.instance.
 */
public class App extends AppBase
{
    public static App instance;
    /** The music library, loaded at the start. */
    public final MediaSource library = new MediaSource();
    /** The screen's own listener, dropped when the service goes. */
    public PlaybackListener mainListener;
    public final Settings settings = new Settings();
    /** The item handed to the entity and editor screens. */
    public MediaItem currentItem;
    /** The item a licence gate refused. */
    public MediaItem pendingItem;

    @Override
    public void onCreate() {
        super.onCreate();
        App.instance = this;
        this.theme.load(this);
    }

    /** Makes the shared player bar, listening to the player, if there is none. */
    public void initialize() {
        if (this.playerView == null) {
            final PlayerControlView view = new PlayerControlView(this);
            // Without a service the view sent the screen back to the start, and is not kept.
            if (this.playerService == null) {
                return;
            }
            this.playerView = view;
            this.playbackListeners.add(this.playerView);
            this.mainListener = this.playerView;
        }
    }

    /** The style of the current theme; the screens with their own toolbar set it. */
    public int getThemeResId() {
        return this.theme.isDark() ? com.zz.invenio.carmen.R.style.AppTheme_NoActionBar_Dark : com.zz.invenio.carmen.R.style.AppTheme_NoActionBar;
    }

    public static App getInstance() {
        return instance;
    }

    /** Whether a network is connected. */
    public boolean isOnline() {
        final android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void setPendingItem(final MediaItem item) {
        this.pendingItem = item;
    }

    /** The playlist on show, or null. */
    public MediaItem getCurrentPlaylist() {
        final MediaItem shown = this.activity instanceof EntityActivity ? ((EntityActivity)this.activity).entry : null;
        return shown != null && shown.type == 4 ? shown : null;
    }

    /** The layout direction of the app's language. */
    public class Settings
    {
        public boolean hasLayoutDirection() {
            return true;
        }

        public boolean isRtl() {
            return App.this.getResources().getConfiguration().getLayoutDirection() == LayoutDirection.RTL;
        }
    }
}
