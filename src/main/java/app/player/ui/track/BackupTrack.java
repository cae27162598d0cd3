package app.player.ui.track;

import app.player.ui.model.Track;

/**
 * A local library track with its cloud-backup state.
 */
public class BackupTrack extends Track
{
    /** -1 new (not stored yet), 3 needs sync. */
    public int status;
    /** 0 none, 1 new item, 2 row kept without a local file. */
    public int deferredStatus;
    /** The path before a rename, or null. */
    public String oldPath;

    public BackupTrack(final long id, final String name, final String path) {
        this.type = 3;
        this.id = id;
        this.name = name;
        this.title = name;
        this.path = path;
        this.status = -1;
    }

    /** The same track, to be given a path of its own. */
    public BackupTrack copy() {
        final BackupTrack copy = new BackupTrack(this.id, this.name, this.path);
        copy.title = this.title;
        copy.artist = this.artist;
        copy.album = this.album;
        copy.albumId = this.albumId;
        copy.artistId = this.artistId;
        copy.genreId = this.genreId;
        copy.duration = this.duration;
        return copy;
    }
}
