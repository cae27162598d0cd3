package shared.support.util.common;

import android.content.SharedPreferences;

public final class CommonUtils
{
    /** A builder holding a followed by b, to append more to. */
    public static StringBuilder concat(final String a, final String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder newBuilder(final String start) {
        return new StringBuilder(start);
    }

    /** Stores the value in the background. */
    public static void putInt(final SharedPreferences prefs, final String key, final int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
