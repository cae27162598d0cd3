package app.player.settings;

/**
 * The colours of the app's theme.
 */
public class SelectionTheme
{
    public int accentColor = 0xFF7E57C2;
    public int backgroundColor = 0xFFFAFAFA;
    public int textColor = 0xFF212121;
    public int iconTint = 0xFF424242;
    public int toolbarColor = 0xFF5E35B1;
    public int highlightColor = 0xFFE53935;
    /** 6: a custom theme, whose back icon takes tintColor. */
    public int type;
    public int tintColor = 0xFF5E35B1;

    public boolean isDark() {
        return false;
    }
}
