package app.player.ui.model;

/**
 * Artist media item: it passes 2, the id and the name to MediaItem.
 */
public class Artist extends MediaItem
{
    public Artist(final long id, final String name) {
        super(2, id, name);
    }
}
