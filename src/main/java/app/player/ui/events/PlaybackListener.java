package app.player.ui.events;

import app.player.ui.model.Track;

/**
 * Hears the player service's events: 1 ready after a stop request, 2 playing, 3 stopped or failed,
 * 4 paused, 6 a new track loading, 7 service gone, 9 corrupt file, 10 failure or cancel, 11 stream
 * not found, 12 other prepare failure.
 */
public interface PlaybackListener
{
    void onPlaybackEvent(Track track, int event);
}
