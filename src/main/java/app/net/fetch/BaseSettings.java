package app.net.fetch;

/**
 * Base of the online search providers.
 */
public abstract class BaseSettings
{
    public int getProgress() {
        return 0;
    }

    /** The provider's type: the number it reports through getProgress and gives its items as their source type. */
    public int getType() {
        return this.getProgress();
    }
}
