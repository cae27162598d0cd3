package app.player.common.lib.base.shared.util;

import java.util.regex.Pattern;

public final class DelimitedValues
{
    /** The parts of the text between the delimiters; never null. */
    public static String[] splitValues(final String text, final String delimiter) {
        return text.split(Pattern.quote(delimiter));
    }
}
