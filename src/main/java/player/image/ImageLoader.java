/*
 * Keeps one shared image queue, made on first use.
 */
package player.image;

import app.image.ImageLoadQueue;

/**
 * The app's one image queue.
 */
public class ImageLoader extends ImageLoadQueue
{
    private static ImageLoader queue;

    /**
     * Synchronized, so threads racing on the first call still share one queue.
     */
    public static synchronized ImageLoader getQueue() {
        if (queue == null) {
            queue = new ImageLoader();
        }
        return queue;
    }
}
