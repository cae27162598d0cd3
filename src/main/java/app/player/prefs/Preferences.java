package app.player.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * Player and appearance settings.
 */
public class Preferences
{
    private static Preferences instance;
    /** 0 repeat all, 1 repeat one, 2 shuffle, 3 in order, 4 shuffle and repeat; negative means unset. */
    public int repeatMode = -1;
    /** The screens' background: -2 none, -1 the user's own picture, else an image resource. */
    public int backgroundImageId;

    private Preferences() {
        this.backgroundImageId = store().getInt("background", -2);
    }

    private static SharedPreferences store() {
        return App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    public void setBackgroundImageId(final int id) {
        this.backgroundImageId = id;
        store().edit().putInt("background", id).apply();
    }
}
