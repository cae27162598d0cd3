package app.player;

/**
 * A screen's play queue.
 */
public class PlayQueue
{
}
