package mediastore;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Does the device's part for the example and the tests: registers the stand-in MediaStore and puts
 * short WAV files into it, as a device holding music would, and tells the host's MediaPlayer what
 * each file holds.
 */
public final class Songs
{
    /** Registers the stand-in MediaStore; each song is "folder/title/artist/album/seconds". */
    public static void putOnDevice(final Context context, final String... songs) throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Each test's app starts with a database and folders of its own, which FileProvider must
        // not take from its cache of an earlier test's app.
        app.music.db.MusicDatabase.instance = null;
        try {
            final java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>)roots.get(null)).clear();
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        for (final String song : songs) {
            final String[] parts = song.split("/");
            final File file = new File(new File(context.getExternalFilesDir(null), parts[0]), parts[1] + ".wav");
            write(file, Integer.parseInt(parts[4]));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(parts[4]) * 1000, 0));
            final ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("title", parts[1]);
            values.put("artist", parts[2]);
            values.put("album", parts[3]);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** A mono 8 kHz 16-bit WAV file of a 440 Hz tone. */
    public static void write(final File file, final int seconds) throws IOException {
        final int samples = 8000 * seconds;
        final ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)1)
                .putInt(8000).putInt(16000).putShort((short)2).putShort((short)16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short)(8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }
}
