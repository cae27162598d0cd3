/*
 * Lazily opens one shared SQLite helper for a database named "scanner" at version 1. Its single
 * tracklist table keeps found file paths in _data, keyed by an autoincrement _id.
 */
package app.player.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * The database of the app's own file scanner: the files it found, by path (_data).
 */
public class ScannerDb extends SQLiteOpenHelper
{
    private static ScannerDb helper;

    private ScannerDb() {
        super(App.instance, "scanner", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; every later call returns
     * that same instance.
     */
    public static synchronized SQLiteOpenHelper getHelper() {
        if (helper == null) {
            helper = new ScannerDb();
        }
        return helper;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // IF NOT EXISTS keeps this statement from failing when the table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS tracklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}
