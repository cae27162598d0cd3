/*
 * Wraps one log entry as a Runnable: when run, it records event 419 with the file's path and an
 * info text.
 */
package app.media.download;

import java.io.File;

import app.locale.logging.EventLogger;

/**
 * Records a finished download too small to be a track (event 419).
 */
public class SmallFileReporter implements Runnable
{
    private final DownloadService service;
    private final File file;
    private final String info;

    public SmallFileReporter(final DownloadService service, final File file, final String info) {
        this.service = service;
        this.file = file;
        this.info = info;
    }

    @Override
    public void run() {
        // The message is the path, two spaces, then info. A null info shows as "null" through
        // string concatenation.
        new EventLogger().log(419, this.file.getPath() + "  " + this.info);
    }
}
