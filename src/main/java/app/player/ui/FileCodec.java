package app.player.ui;

/**
 * What a file holds, as its codec panel shows it.
 */
public class FileCodec
{
    public static class CodecInfo
    {
        /** The file's streams; 0 when it can't be read. */
        public int count;
        /** A line for each stream: its type, sample rate and channels. */
        public String text;
    }
}
