package lib.media.player.shared.common.base.cover;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import app.image.ImageLoadQueue;
import app.player.ui.model.Track;

/**
 * The tracks' own covers, kept as their pictures, which the lists show.
 */
public class CoverCache
{
    private static final CoverCache instance = new CoverCache();

    public static CoverCache getInstance() {
        return instance;
    }

    public void remove(final Track track) {
        ImageLoadQueue.pictureOf(track).delete();
    }

    /** Keeps the cover as the track's picture, on disk. */
    public void put(final Track track, final Bitmap cover, final boolean persist) {
        ImageLoadQueue.pictureOf(track).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(ImageLoadQueue.pictureOf(track))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
