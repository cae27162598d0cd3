/*
 * Result callback that ignores the string, Uri and list it receives and asks the MainActivity to
 * refresh its view each time a result arrives.
 */
package app.player.ui;

import android.net.Uri;

import java.util.ArrayList;

import app.player.util.callbacks.ResultListener;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

public final class RefreshOnResultListener implements ResultListener
{
    public final MainActivity host;
    
    public RefreshOnResultListener(final MainActivity host) {
        this.host = host;
    }
    
    @Override
    public final void onResult(final String s, final Uri uri, final ArrayList list) {
        this.host.refreshView();
    }
}
