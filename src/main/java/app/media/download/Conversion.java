package app.media.download;

/**
 * A conversion's outcome.
 */
public class Conversion
{
    public static class Result
    {
        /** Above 0 once converted. */
        public int status;
        public String outputPath;
    }
}
