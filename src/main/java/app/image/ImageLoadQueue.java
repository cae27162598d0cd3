package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import com.zz.invenio.carmen.R;

import app.player.ui.model.MediaItem;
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

    /** Where an item's own picture is kept. */
    public static java.io.File pictureOf(final MediaItem item) {
        return new java.io.File(App.instance.getFilesDir(), "pictures/" + item.type + "-" + item.id + ".png");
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
        return placeholderRes > 0 ? BitmapFactory.decodeResource(App.instance.getResources(), placeholderRes) : null;
    }

    public class ImageRequest
    {
        private final Uri source;
        private final Handler target;
        private final ImageView view;
        private final int placeholderRes;
        private final int what;
        private MediaItem item;
        /** The list row the image is for; -1 for an image that is not a row's. */
        public int position = -1;
        public int priority;

        /** Keeps a picked image (mode -2) as the item's own picture, which its rows then show. */
        public ImageRequest(final Uri image, final Context host, final MediaItem item, final int mode, final int code) {
            this.source = image;
            this.view = null;
            this.target = null;
            this.placeholderRes = -1;
            this.what = code;
            this.item = item;
        }

        /** Loads an item's image (kind 10: a track's art) into a view. */
        public ImageRequest(final ImageView target, final Context host, final MediaItem item, final int placeholderRes, final int kind) {
            this(target, host, item, placeholderRes, kind, item instanceof Track ? ((Track)item).getArtUri(false) : null);
        }

        /** Loads the image at source into a view, or the placeholder. */
        public ImageRequest(final ImageView target, final Context host, final MediaItem item, final int placeholderRes, final int kind, final Uri source) {
            this.source = source;
            this.view = target;
            this.target = null;
            this.placeholderRes = placeholderRes;
            this.what = kind;
            this.item = item;
        }

        /** Decodes the image (a track's art) and posts it to the handler as message what. */
        public ImageRequest(final Uri image, final Handler target, final Track track, final int placeholderRes, final int what) {
            this.source = image;
            this.target = target;
            this.view = null;
            this.item = track;
            this.placeholderRes = placeholderRes;
            this.what = what;
        }

        /** Decodes the screens' background (-1 the user's own picture, else an image resource) and posts it as message what. */
        public ImageRequest(final Handler target, final int what, final int backgroundImageId) {
            this(backgroundImageId == -1 ? Uri.fromFile(new java.io.File(App.instance.getFilesDir(), "background")) : null, target, null, backgroundImageId, what);
        }

        void load() throws java.io.IOException {
            if (this.view == null && this.target == null) {
                pictureOf(this.item).getParentFile().mkdirs();
                try (InputStream in = App.instance.getContentResolver().openInputStream(this.source);
                     java.io.OutputStream out = new java.io.FileOutputStream(pictureOf(this.item))) {
                    BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return;
            }
            final Bitmap bitmap = this.item != null && pictureOf(this.item).exists() ? BitmapFactory.decodeFile(pictureOf(this.item).getPath())
                    : decode(this.source, this.placeholderRes);
            if (this.target != null) {
                this.target.obtainMessage(this.what, bitmap).sendToTarget();
                return;
            }
            this.view.post(() -> {
                // A recycled row may show another item by now.
                if (this.position < 0 || Integer.valueOf(this.position).equals(this.view.getTag(R.id.position_view_marker))) {
                    this.view.setImageBitmap(bitmap);
                }
            });
        }
    }
}
