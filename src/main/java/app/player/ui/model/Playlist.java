/*
 * A playlist entry: a MediaItem of type 4, the one type ItemRegistry.isContainer accepts.
 */
package app.player.ui.model;

public class Playlist extends MediaItem
{
    public Playlist(final long id, final String name) {
        super(4, id, name);
    }
}
