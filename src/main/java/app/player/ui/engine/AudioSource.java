package app.player.ui.engine;

/**
 * The audio input of the service; the service only holds a reference to it.
 */
public class AudioSource
{
}
