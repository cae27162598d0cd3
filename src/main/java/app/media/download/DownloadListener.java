package app.media.download;

import app.player.model.FeedItem;

/**
 * Told of a download's progress: 0 at its start, then the percentage, 100 at its end.
 */
public interface DownloadListener
{
    void onProgress(FeedItem item, int percent);
}
