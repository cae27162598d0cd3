package app.player.license;

/**
 * The licence state and the stored player settings.
 */
public class LicenseManager
{
    private static final LicenseManager instance = new LicenseManager();
    /** Engine type for MediaPlayerWrapper.create: 1, 2 or 5. */
    public int preferredPlayer = 1;

    public static LicenseManager getInstance() {
        return instance;
    }
}
