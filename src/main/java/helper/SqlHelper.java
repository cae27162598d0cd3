package helper;

import android.content.ContentValues;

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
