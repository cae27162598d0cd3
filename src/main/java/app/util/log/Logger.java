/*
 * Writes debug traces to Android's log under the tag Logger, either at debug level or at a given
 * priority.
 */
package app.util.log;

import android.util.Log;

/**
 * Debug traces.
 */
public class Logger
{
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void log(final String text) {
        Log.d("Logger", text);
    }

    public void log(final int level, final Object subject) {
        // Levels below 2 log as verbose, and levels above assert are capped, so 9 logs at 7.
        Log.println(level < 2 ? Log.VERBOSE : Math.min(level, Log.ASSERT), "Logger", String.valueOf(subject));
    }
}
