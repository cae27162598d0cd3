/*
 * Handles a MediaPlayer error on the recording screen by showing a long toast, setting
 * playbackState to 3, refreshing the controls and releasing the player.
 */
package app.audio.editor.dialog;

import android.media.MediaPlayer;
import android.widget.Toast;

import app.player.util.Toaster;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.RecordingScreen;

public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final RecordingScreen owner;

    public PlaybackErrorListener(RecordingScreen owner) {
        this.owner = owner;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toaster.make(owner, "Recorded sound is corrupted", Toast.LENGTH_LONG).show();
        owner.playbackState = 3;
        owner.updatePlaybackUi();
        owner.releasePlayer();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener as well.
        return true;
    }
}
