/*
 * Holds named string switches in one shared map that callers fill and read by name.
 */
package app.player.util;

import java.util.HashMap;

/**
 * Switches for optional behaviour, by name.
 */
public class FeatureFlags
{
    private static final FeatureFlags instance = new FeatureFlags();
    public final HashMap<String, String> flags = new HashMap<>();

    public static FeatureFlags getInstance() {
        return instance;
    }

    public String get(final String name) {
        return this.flags.get(name);
    }

    public boolean isEnabled(final String name) {
        // A missing flag gives null and reads as off, and so does any value other than exactly
        // "true", such as "TRUE" or "1".
        return "true".equals(this.flags.get(name));
    }
}
