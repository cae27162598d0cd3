/*
 * Opens a media file with the platform's MediaExtractor and turns each of its streams into one
 * line of text: its MIME type, plus its sample rate and channel count when the format holds them.
 * The result carries that text and the number of streams.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.penhu.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

import app.player.ui.FileCodec;

/**
 * Reads the streams of a media file.
 */
public class FileCodecReader
{
    /** The file's streams; none when it can't be read. */
    public FileCodec.CodecInfo getFileCodec(final String path) {
        final FileCodec.CodecInfo info = new FileCodec.CodecInfo();
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            final StringBuilder text = new StringBuilder();
            // Lines are joined with a newline only between streams, so two streams give
            // "audio/mpeg, 44100 Hz, 2 ch\nvideo/avc", with no trailing newline.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                text.append(i > 0 ? "\n" : "").append(format.getString(MediaFormat.KEY_MIME));
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    text.append(", ").append(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)).append(" Hz");
                }
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    text.append(", ").append(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)).append(" ch");
                }
            }
            info.count = extractor.getTrackCount();
            info.text = text.toString();
        }
        catch (IOException ex) {
            // A file that throws IOException while being opened gets a count of zero, and its text
            // is left unset.
            info.count = 0;
        }
        finally {
            // Released in finally, so the extractor's native resources are freed on both the
            // success and the failure path.
            extractor.release();
        }
        return info;
    }
}
