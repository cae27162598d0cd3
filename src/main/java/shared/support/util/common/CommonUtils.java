package shared.support.util.common;

public final class CommonUtils
{
    /** A builder holding a followed by b, to append more to. */
    public static StringBuilder concat(final String a, final String b) {
        return new StringBuilder(a).append(b);
    }
}
