/*
 * Wraps one Android Toast built at creation, which show then displays. The two-argument make uses
 * the application context, so it works without a screen.
 */
package app.player.util;

import android.content.Context;
import android.widget.Toast;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * A toast; duration 0 is short and 1 long.
 */
public class Toaster
{
    private final Toast toast;

    private Toaster(final Toast toast) {
        this.toast = toast;
    }

    public static Toaster make(final Context context, final CharSequence text, final int duration) {
        // duration goes straight to Toast.makeText, so 0 means Toast.LENGTH_SHORT and 1 means
        // LENGTH_LONG.
        return new Toaster(Toast.makeText(context, text, duration));
    }

    public static Toaster make(final CharSequence text, final int duration) {
        return make(App.instance, text, duration);
    }

    public void show() {
        this.toast.show();
    }
}
