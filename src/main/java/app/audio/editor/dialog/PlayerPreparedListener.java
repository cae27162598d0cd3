/*
 * Starts playback as soon as the MediaPlayer finishes preparing, then sets the recording screen's
 * playbackState to 2 and refreshes its playback controls.
 */
package app.audio.editor.dialog;

import android.media.MediaPlayer;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.RecordingScreen;

public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final RecordingScreen owner;

    public PlayerPreparedListener(RecordingScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        owner.playbackState = 2;
        owner.updatePlaybackUi();
    }
}
