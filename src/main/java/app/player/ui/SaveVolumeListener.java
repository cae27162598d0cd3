/*
 * Confirms the pending gain from the settings screen by marking it applied. When the pending value
 * is positive and converts to a positive level, it saves the value in the preference store and on
 * the settings object, under a key chosen by the active playback engine. The pending gain is then
 * reset to -1 in every case and the dialog is dismissed.
 */
package app.player.ui;

import android.content.SharedPreferences;

import app.base.main.engine.ffmpeg.FfmpegEngine;
import app.player.dialog.AlertDialogBuilder;
import app.player.license.LicenseManager;
import app.player.ui.audio.effects.gain.VolumeCalculator;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

public final class SaveVolumeListener implements AlertDialogBuilder.DialogButtonListener {
    public final PlayerSettingsScreen owner;
    public final VolumeCalculator volumeCalc;

    @Override
    public final void onConfirm(AlertDialogBuilder dialog, int which) {
        MainActivity mainActivity = this.owner.mainActivity;
        mainActivity.gainApplied = true;
        float pendingGain = mainActivity.pendingGain;

        // -1 marks no pending value, so the reset state is never saved. A positive gain is saved
        // only when toLevel gives a level above zero.
        if (pendingGain > 0.0F) {
            int volumeLevel = this.volumeCalc.toLevel(pendingGain, 2);
            if ((volumeLevel < 0 ? this.volumeCalc.toLevel(this.owner.mainActivity.pendingGain, 2) : volumeLevel) > 0) {
                // The FFmpeg engine and the other player keep separate gains. Each is written with
                // apply, which saves asynchronously, and copied into the matching field on
                // settings.
                if (App.instance.playerService.player.getType() == FfmpegEngine.ID) {
                    MainActivity activity = this.owner.mainActivity;
                    LicenseManager settings = activity.settings;
                    float gain = activity.pendingGain;
                    SharedPreferences.Editor editor = settings.store.edit();
                    editor.putFloat("FFMPG_LE", gain);
                    editor.apply();
                    settings.ffmpegGain = gain;
                } else {
                    MainActivity activity = this.owner.mainActivity;
                    LicenseManager settings = activity.settings;
                    float gain = activity.pendingGain;
                    SharedPreferences.Editor editor = settings.store.edit();
                    editor.putFloat("sys_le_gaine", gain);
                    editor.apply();
                    settings.systemGain = gain;
                }
            }
        }

        this.owner.mainActivity.pendingGain = -1.0F;
        dialog.dismiss();
    }

    public SaveVolumeListener(PlayerSettingsScreen owner, VolumeCalculator volumeCalc) {
        this.owner = owner;
        this.volumeCalc = volumeCalc;
    }
}
