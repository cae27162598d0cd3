/*
 * When playback completes, sets the recording screen's playbackState to 4 unless it is already 3,
 * the value PlaybackErrorListener sets, and then redraws the playback controls.
 */
package app.audio.editor.dialog;

import android.media.MediaPlayer;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.RecordingScreen;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final RecordingScreen owner;

    public PlaybackCompletionListener(RecordingScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        owner.playbackState = owner.playbackState == 3 ? 3 : 4;
        owner.updatePlaybackUi();
    }
}
