package app.player.ui.model;

import java.io.Serializable;

/**
 * An entry of the library. Types: 0 folder, 1 album, 2 artist, 3 track, 4 playlist, 5 feed
 * (online) item, 6 genre. A group item (folder, album, artist, genre, playlist) stands for its
 * tracks; a folder's path is the folder itself.
 */
public class MediaItem implements Serializable
{
    public long id;
    public int type;
    public String name;
    public String title;
    public String path;
    public int count;
    /** The row showing the item, written by the list that binds it. */
    public int position;
    /** The order in which the item's image loads. */
    public int priority;

    public MediaItem() {
    }

    public MediaItem(final int type, final long id, final String name) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.title = name;
    }

    /** The item's id, as the registry gives it. */
    public void setInfo(final long id, final Object extra) {
        this.id = id;
    }

    /** The same library item: same type and id. */
    @Override
    public boolean equals(final Object other) {
        return other instanceof MediaItem && ((MediaItem)other).type == this.type && ((MediaItem)other).id == this.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.id) * 31 + this.type;
    }
}
