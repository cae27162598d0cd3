package app.player.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The licence state and the stored player settings.
 */
public class LicenseManager
{
    private static LicenseManager instance;
    /** The app's stored settings. */
    public final SharedPreferences store;
    /** Engine type for MediaPlayerWrapper.create: 1, 2 or 5. */
    public int preferredPlayer = 1;
    /** The file browser's sort mode. */
    public int sortMode;
    /** The library pages' order: page kinds as digits, "A" for the extra page. */
    public String tabConfig;
    /** The equalizer preset last chosen, -1 for none. */
    public int equalizerPreset;
    /** The volume gain in dB the FFmpeg engine and the system engines apply. */
    public float ffmpegGain;
    public float systemGain;

    private LicenseManager(final Context context) {
        this.store = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.sortMode = this.store.getInt("sort_mode", 0);
        this.tabConfig = this.store.getString("TB_CNFG", "01234");
        this.equalizerPreset = this.store.getInt("eqp", -1);
        this.ffmpegGain = this.store.getFloat("FFMPG_LE", 0);
        this.systemGain = this.store.getFloat("sys_le_gaine", 0);
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager(App.instance);
        }
        return instance;
    }

    /**
     * A stored folder path: music_path, ringtone_path, d_path, alarm_path or notif_path. Downloads
     * (d_path) go to the public Download folder until another is chosen.
     */
    public String get(final String key) {
        return this.store.getString(key, "d_path".equals(key) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() : null);
    }

    /** Whether a folder tree of the removable storage is granted. */
    public boolean hasTreeAccess() {
        return app.player.util.StorageManager.getInstance().hasTreePermission();
    }

    /** Checks the licence again; it is never held, see isPro. */
    public static boolean check() {
        return getInstance().isPro();
    }

    /** The paid licence. No purchase can be made here, so it is never held. */
    public boolean isPro() {
        return false;
    }
}
