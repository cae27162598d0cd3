package app.player.conversion;

/**
 * The formats a sound is converted to: the file extension and FFmpeg's encoder.
 */
public enum AudioFormat
{
    MP3(".mp3", "libmp3lame"),
    AAC(".m4a", "aac"),
    OGG(".ogg", "libvorbis"),
    FLAC(".flac", "flac"),
    WAV(".wav", "pcm_s16le");

    public final String extension;
    public final String encoder;

    AudioFormat(final String extension, final String encoder) {
        this.extension = extension;
        this.encoder = encoder;
    }
}
