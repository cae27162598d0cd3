package helper;

import android.content.ContentValues;
import android.content.SharedPreferences;

/**
 * String and values helpers.
 */
public final class SqlHelper
{
    public static StringBuilder newBuilder(final String start) {
        return new StringBuilder(start);
    }

    public static String concat(final String a, final String b) {
        return a + b;
    }

    /** The text followed by the digit. */
    public static String concat(final String text, final int digit) {
        return text + digit;
    }

    public static boolean contains(final String text, final String part) {
        return text.contains(part);
    }

    /** Stores the value in the background. */
    public static void putString(final SharedPreferences prefs, final String key, final String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Appends a clause "column" + "operator" to the builder and returns the clause. */
    public static String concat(final StringBuilder builder, final String column, final String operator) {
        return builder.append(column).append(operator).toString();
    }

    public static ContentValues valuesOf(final String key, final String value) {
        final ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }
}
