package app.locale.logging;

import android.util.Log;

/**
 * Records numbered events in the log.
 */
public class EventLogger
{
    public void log(final int code, final String text) {
        Log.i("EventLogger", code + ": " + text);
    }
}
