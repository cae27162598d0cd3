package app.player.prefs;

/**
 * Player settings.
 */
public class Preferences
{
    private static final Preferences instance = new Preferences();
    /** 0 repeat all, 1 repeat one, 2 shuffle, 3 in order, 4 shuffle and repeat; negative means unset. */
    public int repeatMode = -1;
    /** The screens' background: -2 none, -1 the user's own picture, else a built-in image. */
    public int backgroundImageId = -2;

    public static Preferences getInstance() {
        return instance;
    }
}
