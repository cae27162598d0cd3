/*
 * Converts one file per call on the caller's thread by running FFmpeg with the chosen encoder and
 * a title tag. The setters must be called before convert, and they stay in force for later calls.
 * Output goes into the set folder, or else next to the input, named after the input unless a name
 * was set. While FFmpeg runs, the thread is recorded so that stop can interrupt it from elsewhere.
 */
package zby.gpekq.hc.atthrcp.kfjn.ejn.converter;

import java.io.File;

import app.media.download.Conversion;
import app.player.conversion.AudioFormat;
import app.player.conversion.ConversionListener;
import app.player.conversion.encoder.EncoderLibs;
import app.player.model.FeedItem;
import ffmpeg.FFmpeg;

/**
 * Converts a sound file to another format with FFmpeg.
 */
public class FfmpegConverter
{
    private ConversionListener callback;
    private AudioFormat format = AudioFormat.MP3;
    private EncoderLibs mp3Encoder = EncoderLibs.LAME;
    private String outputFolder;
    private String outputFilename;
    private FeedItem track;
    private boolean removeOriginal;
    /**
     * Volatile because stop reads it from a thread other than the one converting.
     */
    private volatile Thread running;

    public void setFFmpegCallback(final ConversionListener callback) {
        this.callback = callback;
    }

    public void setFormat(final AudioFormat format) {
        this.format = format;
    }

    public void setMP3EncoderLib(final EncoderLibs encoder) {
        this.mp3Encoder = encoder;
    }

    public void setOutputFolder(final String folder) {
        this.outputFolder = folder;
    }

    /** The output's name without its extension; by default the input's. */
    public void setOutputFilename(final String name) {
        this.outputFilename = name;
    }

    /** The online item being converted: its title goes into the file's tags. */
    public void setTrack(final FeedItem track) {
        this.track = track;
    }

    public void removeOriginalFileAfterConversion(final boolean remove) {
        this.removeOriginal = remove;
    }

    /** Ends a conversion under way. */
    public void stop() {
        final Thread thread = this.running;
        if (thread != null) {
            // stop only interrupts and does not wait for the conversion to end.
            thread.interrupt();
        }
    }

    /** Converts the file on this thread; status 1 with the new file's path, else 0. */
    public Conversion.Result convert(final File input) throws Exception {
        // For example, "/music/song.flac" gives the name "song".
        final String name = this.outputFilename != null ? this.outputFilename : input.getName().replaceFirst("\\.[^.]*$", "");
        final File folder = this.outputFolder != null ? new File(this.outputFolder) : input.getParentFile();
        folder.mkdirs();
        final File output = new File(folder, name + this.format.extension);
        // MP3 uses the chosen encoder library. Every other format uses its own encoder.
        final String encoder = this.format == AudioFormat.MP3 ? this.mp3Encoder.encoder : this.format.encoder;
        final String title = this.track != null ? this.track.title : name;
        final Conversion.Result result = new Conversion.Result();
        this.running = Thread.currentThread();
        try {
            // -y overwrites an existing output, -vn drops video streams such as embedded images,
            // and the title goes into the file's metadata.
            final int exit = FFmpeg.execute(new String[]{"-y", "-i", input.getPath(), "-vn", "-c:a", encoder, "-metadata", "title=" + title, output.getPath()}, (done, total) -> {
                // total > 0 avoids dividing by zero, and the result is capped at 100. For example,
                // done 50 of total 200 reports 25.
                if (this.callback != null && total > 0) {
                    this.callback.onProgress(Math.min(100f, done * 100f / total), output.getName());
                }
            });
            // Success needs both a zero exit and a non-empty output file.
            if (exit == 0 && output.length() > 0) {
                result.status = 1;
                result.outputPath = output.getPath();
                if (this.removeOriginal) {
                    input.delete();
                }
            }
            else {
                // A failed or empty output is removed, so no partial file remains.
                output.delete();
            }
        }
        finally {
            // Cleared even when execute throws, so a later stop does not interrupt a thread that
            // is no longer converting.
            this.running = null;
        }
        return result;
    }
}
