package app.player.common.lib.base.shared.locale;

/**
 * Values the app is configured with.
 */
public class AppContext
{
    private static final AppContext instance = new AppContext();
    /**
     * The extra page's settings, LocaleConfig.delimiter between integers: at least three, the first
     * not negative. The plainest such value offers the page.
     */
    public String config = "0,0,0";

    public static AppContext getInstance() {
        return instance;
    }
}
