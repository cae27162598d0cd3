package app.player.ui;

import android.net.Uri;

import java.util.ArrayList;

import app.player.util.callbacks.ResultListener;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.EqualizerHost;

/**
 * Ignores every result argument and just refreshes the host view.
 */
public final class RefreshOnResultListener implements ResultListener
{
    public final EqualizerHost host;
    
    public RefreshOnResultListener(final EqualizerHost host) {
        this.host = host;
    }
    
    @Override
    public final void onResult(final String s, final Uri uri, final ArrayList list) {
        this.host.refreshView();
    }
}
