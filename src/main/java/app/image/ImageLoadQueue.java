package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import app.player.ui.model.Track;
import zby.gpekq.hc.atthrcp.kfjn.ejn.App;

/**
 * A work queue of image loads, served by its own loader thread: adding a request is all it takes.
 */
public class ImageLoadQueue
{
    public final LinkedBlockingQueue<ImageRequest> requests = new LinkedBlockingQueue<>();

    public ImageLoadQueue() {
        final Thread loader = new Thread(() -> {
            while (true) {
                try {
                    this.requests.take().load();
                }
                catch (InterruptedException ex) {
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, "images");
        loader.setDaemon(true);
        loader.start();
    }

    /** The image at a Uri, or the placeholder resource when it can't be read. */
    static Bitmap decode(final Uri source, final int placeholderRes) {
        if (source != null) {
            try (InputStream in = App.instance.getContentResolver().openInputStream(source)) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            catch (Exception ex) {
                // no image there: the placeholder follows
            }
        }
        return BitmapFactory.decodeResource(App.instance.getResources(), placeholderRes);
    }

    public class ImageRequest
    {
        private final Uri source;
        private final Handler target;
        private final Track track;
        private final int placeholderRes;
        private final int what;

        /** Decodes the image (a track's art) and posts it to the handler as message what. */
        public ImageRequest(final Uri image, final Handler target, final Track track, final int placeholderRes, final int what) {
            this.source = image;
            this.target = target;
            this.track = track;
            this.placeholderRes = placeholderRes;
            this.what = what;
        }

        void load() {
            this.target.obtainMessage(this.what, decode(this.source, this.placeholderRes)).sendToTarget();
        }
    }
}
