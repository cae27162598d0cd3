/*
 * Holds the sound being edited and a lazily created MediaPlayer in a fragment that is retained
 * across configuration changes. getMediaPlayer builds the player once, points it at filePath and
 * prepares it asynchronously, with onPrepared raising isPrepared; onDestroy releases the player.
 * Save code reads soundFile from here and later stores the saved file's Uri and path.
 */
package app.audio.editor.dialog;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import zby.gpekq.hc.atthrcp.kfjn.ejn.editor.audio.soundfile.SoundFile;

public class PlaybackFragment extends Fragment implements MediaPlayer.OnPreparedListener {

    public SoundFile soundFile;

    /**
     * Static, so every instance shares it; each new player resets it to false until its own
     * preparation ends.
     */
    public static boolean isPrepared;

    public MediaPlayer mediaPlayer;

    public String  filePath;

    public Uri fileUri;
    public String savedPath;

    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // A new player is not prepared yet.
            isPrepared = false;
            if (Build.VERSION.SDK_INT > 20) {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // If setDataSource throws IOException, the trace is printed and the unprepared player
            // is still returned with isPrepared left false.
            try {
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mediaPlayer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        soundFile = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
    }
}
