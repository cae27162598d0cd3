/*
 * Album media item: it passes 1, the id and the name to MediaItem and keeps the artist name.
 */
package app.player.ui.model;

public class Album extends MediaItem
{
    public String artist;

    public Album(final long id, final String name, final String artist) {
        super(1, id, name);
        this.artist = artist;
    }
}
