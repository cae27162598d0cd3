package app.player.util;

/**
 * The app's constants.
 */
public class AppConfig
{
    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }
}
