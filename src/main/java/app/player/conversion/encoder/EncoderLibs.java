/*
 * fromIndex maps 0 to LAME and 1 to SHINE; any other index throws.
 */
package app.player.conversion.encoder;

/**
 * FFmpeg's MP3 encoders.
 */
public enum EncoderLibs
{
    LAME("libmp3lame"),
    SHINE("libshine");

    public final String encoder;

    EncoderLibs(final String encoder) {
        this.encoder = encoder;
    }

    public static EncoderLibs fromIndex(final int index) {
        return values()[index];
    }
}
