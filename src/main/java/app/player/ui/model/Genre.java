/*
 * A genre entry: a MediaItem fixed to type 6 and titled by its name.
 */
package app.player.ui.model;

public class Genre extends MediaItem
{
    public Genre(final long id, final String name) {
        super(6, id, name);
    }
}
