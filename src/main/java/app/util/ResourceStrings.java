package app.util;

/**
 * The code's hidden strings. They are deliberately not decoded: lookup hands back the text it is
 * given, and where a job needs such a value (a host), a setting points it at this machine.
 */
public class ResourceStrings
{
    private static final ResourceStrings instance = new ResourceStrings();

    public static ResourceStrings getInstance() {
        return instance;
    }

    public String lookup(final String encoded) {
        return encoded;
    }
}
