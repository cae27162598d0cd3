package com.musicapp.player.main.core.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.dropbox.backup.BackupConfig;
import app.player.AppBase;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

/**
 * The launcher: loads the library and the backup's picks, makes sure the playback service runs, then opens the main
 * screen and finishes.
 */
public class LaunchActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.instance.library.reload(this);
        BackupConfig.backupManager.load();
        if (App.instance.playerService == null) {
            this.startService(new Intent(this, AppBase.PlayerService.class));
        }
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }
}
