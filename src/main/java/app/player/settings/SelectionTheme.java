package app.player.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The colours of the app's theme: one of the preset themes, or the user's own (6), kept in the
 * app's settings.
 */
public class SelectionTheme
{
    /**
     * The preset themes in the theme screen's order: primary, accent, app-bar text, primary text,
     * secondary text, player background and background colours.
     */
    private static final int[][] PRESETS = {
            {0xFFEDE7F6, 0xFF7E57C2, 0xFF212121, 0xFF212121, 0xFF757575, 0xFFFAFAFA, 0xFFFAFAFA},
            {0xFFE8F5E9, 0xFF43A047, 0xFF1B5E20, 0xFF212121, 0xFF757575, 0xFFF1F8E9, 0xFFFFFFFF},
            {0xFFF3E5F5, 0xFF8E24AA, 0xFF4A148C, 0xFF212121, 0xFF757575, 0xFFFCE4EC, 0xFFFFFFFF},
            {0xFFFFF3E0, 0xFFFB8C00, 0xFFE65100, 0xFF212121, 0xFF757575, 0xFFFFF8E1, 0xFFFFFFFF},
            {0xFFECEFF1, 0xFF546E7A, 0xFF263238, 0xFF212121, 0xFF757575, 0xFFF5F5F5, 0xFFFAFAFA},
            {0xFF212121, 0xFF26A69A, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFB0BEC5, 0xFF303030, 0xFF121212},
    };
    private static final String[] KEYS = {"primary", "accent", "app_bar_text", "primary_text", "secondary_text", "player_background", "background"};
    public int primaryColor;
    public int accentColor;
    public int appBarTextColor;
    public int primaryTextColor;
    public int secondaryTextColor;
    public int playerBackgroundColor;
    public int backgroundColor;
    public int statusBarColor;
    /** The action bar's text and icons. */
    public int textColor;
    public int iconTint = 0xFF424242;
    public int toolbarColor = 0xFF5E35B1;
    public int highlightColor = 0xFFE53935;
    /** 6: a custom theme, whose back icon takes tintColor. */
    public int type;
    public int tintColor = 0xFF5E35B1;
    /** The preset chosen, 0 to 6. */
    public int themeIndex;
    private SharedPreferences store;

    public SelectionTheme() {
        this.selectTheme(0, true);
    }

    /** Takes the saved theme. */
    public void load(final Context context) {
        this.store = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        if (this.store.contains("index")) {
            final int[] colors = new int[KEYS.length];
            for (int i = 0; i < KEYS.length; i++) {
                colors[i] = this.store.getInt(KEYS[i], 0);
            }
            this.setColors(colors);
            this.themeIndex = this.store.getInt("index", 0);
            this.type = this.themeIndex;
        }
    }

    /** Chooses a theme; with loadPreset a preset's colours come with it, else the current ones stay. */
    public void selectTheme(final int index, final boolean loadPreset) {
        this.themeIndex = index;
        this.type = index;
        if (loadPreset && index < PRESETS.length) {
            this.setColors(PRESETS[index]);
        }
    }

    /** The colours in the preset order. */
    public void setColors(final int[] colors) {
        this.primaryColor = colors[0];
        this.accentColor = colors[1];
        this.appBarTextColor = colors[2];
        this.primaryTextColor = colors[3];
        this.secondaryTextColor = colors[4];
        this.playerBackgroundColor = colors[5];
        this.backgroundColor = colors[6];
        this.textColor = this.appBarTextColor;
        this.statusBarColor = this.primaryColor;
    }

    public void save() {
        final int[] colors = {this.primaryColor, this.accentColor, this.appBarTextColor, this.primaryTextColor, this.secondaryTextColor, this.playerBackgroundColor, this.backgroundColor};
        final SharedPreferences.Editor editor = this.store.edit().putInt("index", this.themeIndex);
        for (int i = 0; i < KEYS.length; i++) {
            editor.putInt(KEYS[i], colors[i]);
        }
        editor.apply();
    }

    public boolean isDark() {
        return Color.red(this.backgroundColor) * 299 + Color.green(this.backgroundColor) * 587 + Color.blue(this.backgroundColor) * 114 < 128000;
    }
}
