package app.player.conversion;

/**
 * Hears a conversion's progress.
 */
public interface ConversionListener
{
    void onProgress(float percent, String text);
}
