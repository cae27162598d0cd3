package app.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The cloud providers' stored sign-in: the Dropbox access token and the backup version.
 */
public class AuthPrefs
{
    public static AuthPrefs instance = new AuthPrefs();

    private static SharedPreferences store() {
        return App.instance.getSharedPreferences("cloud", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return store().getString("token", "");
    }

    /** An empty token clears it. */
    public void setToken(final String token) {
        store().edit().putString("token", token).apply();
    }

    /** Raised when a backup starts over, so that older cloud copies count as stale. */
    public String getBackupVersion() {
        return String.valueOf(store().getLong("backupVersion", 1L));
    }
}
