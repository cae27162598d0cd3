package zby.gpekq.hc.atthrcp.kfjn.ejn;

import app.music.db.MediaSource;
import app.player.AppBase;
import app.player.ui.events.PlaybackListener;

/**
 * The application object: the one instance every screen and service reaches as App.instance.
 */
public class App extends AppBase
{
    public static App instance;
    /** The activity in the foreground, kept up to date by BaseActivity. */
    public BaseActivity activity;
    /** The music library, loaded at the start. */
    public final MediaSource library = new MediaSource();
    /** The screen's own listener, dropped when the service goes. */
    public PlaybackListener mainListener;

    @Override
    public void onCreate() {
        super.onCreate();
        App.instance = this;
    }

    public String getLocalizedString(final int resId) {
        return this.getString(resId);
    }
}
