/*
 * Downloads queued feed items on four worker threads and reports each step to a Handler callback
 * that updates notifications, listeners and the music library. A worker takes a FeedItem from the
 * shared 512-slot queue and opens its source, either a local path or an HTTP request with a Range
 * header. It writes 8192-byte chunks to a plain file or a document-tree file, reconnects from the
 * last written byte when the stream ends short, and may transcode the result to MP3. Each track
 * ends with its final status posted as the message code, carrying the item itself or, for codes of
 * 400 and up, an array of the item and an error text. handleMessage runs on the Handler's Looper
 * thread; message 204 stores the ProgressTracker entry under the track id, which 201 needs before
 * it submits a notification. Per-track worker state lives in thread fields that cleanup resets
 * after every track.
 */
package app.media.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import app.locale.HttpClient;
import app.locale.LocaleConfig;
import app.locale.logging.EventLogger;
import app.music.db.FileUtils;
import app.music.db.MusicDatabase;
import app.player.conversion.AudioFormat;
import app.player.conversion.ConversionListener;
import app.player.conversion.encoder.EncoderLibs;
import app.player.license.LicenseManager;
import app.player.ui.track.BackupTrack;
import app.player.model.FeedItem;
import app.player.ui.model.ItemRegistry;
import app.util.DocumentFiles;
import app.player.util.FeatureFlags;
import app.player.util.ProgressTracker;
import app.player.util.StorageManager;
import app.player.util.Toaster;
import common.media.tools.core.ServiceLocator;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import zby.gpekq.hc.atthrcp.kfjn.ejn.App;
import zby.gpekq.hc.atthrcp.kfjn.ejn.BaseActivity;
import zby.gpekq.hc.atthrcp.kfjn.ejn.converter.FfmpegConverter;

/**
 * Acts as the Handler.Callback for its own handler, so every message a worker posts is dispatched
 * to handleMessage on the thread whose Looper the handler was bound to.
 */
public final class DownloadManager implements Handler.Callback {

    public static DownloadManager instance;
    public DownloadService service = null;
    public App app = App.instance;

    /**
     * Bounded at 512 items; workers block in take() while it is empty, and the standard put/offer
     * rules of LinkedBlockingQueue apply once all 512 slots are full.
     */
    public volatile LinkedBlockingQueue<FeedItem> queue = new LinkedBlockingQueue<FeedItem>(512);
    /**
     * Fixed pool of four workers; each index names its thread and is reused when a worker that
     * died is replaced.
     */
    public DownloadWorker[] workers = new DownloadWorker[4];
    public Handler handler;

    /**
     * The Handler is built first so that workers starting inside the loop can post at once.
     * Handler(Callback) binds to the constructing thread's Looper, so this constructor must run on
     * a thread that has one.
     */
    public DownloadManager(DownloadService service) {
        this.handler = new Handler(this);
        for (int i = 0; i < 4; i++) {
            // Created with this.new because the worker is an inner class that reads the outer
            // queue and handler directly.
            workers[i] = this.new DownloadWorker(i);
            workers[i].setName("PD(" + i + ")");
            workers[i].start();
        }
        // If this constructor runs on the handler's own Looper thread, no posted message can be
        // handled until it returns, so service is set before handleMessage can use it.
        this.service = service;
    }

    public boolean isNetworkAvailable() {
        return app.isOnline();
    }

    @Override
    public boolean handleMessage(Message msg) {
        FeedItem t = null;
        Object obj1;
        switch (msg.what) {
            case 201: {
                // progress update; arg1 carries the track id
                int trackId = msg.arg1;
                // A track id of -13 skips the whole progress update.
                if (trackId != -13) {
                    ProgressUpdate pu = (ProgressUpdate) msg.obj;
                    FeedItem track = pu.track;
                    long downloaded = pu.downloadedBytes;
                    long total = pu.totalBytes;
                    long elapsed = pu.elapsedMs;
                    int permille;
                    // The check on total keeps the division away from zero and from an unknown
                    // length of -1. For example, 2,500,000 of 10,000,000 bytes gives 1000 *
                    // 2,500,000 / 10,000,000 = 250 permille, or 25.0 percent; a total of 0 or -1
                    // gives 0.
                    if (total > 1L) {
                        permille = (int) (1000 * downloaded / total);
                    } else {
                        permille = 0;
                    }
                    float percent = permille / 10.0F;
                    // The notification update is throttled against the service's lastProgressTime
                    // and is only sent when more than 1500 ms have passed since then. Listeners
                    // below are called on every update regardless.
                    if (System.currentTimeMillis() - service.lastProgressTime > 1500L) {
                        long key = trackId;
                        // A notification is submitted only for tracks that have a tracker entry,
                        // which case 204 puts in place. The notifier gets a maximum of 1000 so
                        // that it matches the permille value.
                        if (ProgressTracker.getInstance().contains(key)) {
                            ProgressTracker tracker = ProgressTracker.getInstance();
                            ProgressNotifier notifier = new ProgressNotifier(service, track, 1000, permille, percent, elapsed, trackId);
                            ProgressTracker.TaskWrapper task = new ProgressTracker.TaskWrapper<>(notifier);
                            if (tracker.entries.containsKey(key)) {
                                // Queues the notifier task on that track's own entry, so updates
                                // for one track go through the entry created when it started.
                                ProgressTracker.Entry.submit(tracker.entries.get(key), task, false);
                            }
                        }
                    }
                    // State 4 is set on every progress message, even when the notification was
                    // throttled. The percent passed to listeners is truncated by the int cast, so
                    // 25.7 becomes 25.
                    track.state = 4;
                    for (DownloadListener listener : service.listeners) {
                        listener.onProgress(track, (int) percent);
                    }
                }
                break;
            }
            case 203: {
                // Completion message from a worker whose status reached 203; the item must still
                // be tracked for any library or notification work to happen.
                obj1 = msg.obj;
                if (obj1 != null) {
                    t = (FeedItem) obj1;
                    if (ProgressTracker.getInstance().contains(t.id)) {
                        // The finally block depends on this flag. While it stays true, even when
                        // the try block throws, the track is marked done, listeners get 100 and
                        // the media scanner is run. When it is false, the error is reported with
                        // code -1.
                        boolean completed = true;
                        try {
                            File file = new File(t.localPath);
                            boolean exists = file.exists();
                            String info = "directLink : " + t.url + "   path : " + t.path
                                    + "   exists " + exists + "   KIND " + t.sourceType;
                            // A file that exists but is 10000 bytes or smaller is treated as a
                            // failed download, not as a finished one.
                            if (exists && file.length() > 10000L) {
                                MusicDatabase.getInstance(App.instance).saveDownloadedSong(t);
                                long lastModified = new File(t.localPath).lastModified();
                                String artist = t.artist;
                                // The display name falls back to the title when the artist is null
                                // or the literal "<unknown>".
                                String name = artist == null || "<unknown>".equals(artist) ? t.title : artist;
                                // The registry id is found from the file's last-modified time and
                                // path, so it must be read after the file is complete.
                                long registeredId = ItemRegistry.getInstance().find(lastModified, t.localPath);
                                BackupTrack backupTrack = new BackupTrack(registeredId, name, t.localPath);
                                // Any exception from this reflective call is swallowed, so the
                                // library insert below always runs.
                                try {
                                    // Looked up by name; failures are ignored
                                    Class<?> statusClass = Class.forName("zby.gpekq.hc.atthrcp.kfjn.ejn.riietemkfv357");
                                    Object statusUpdater = statusClass.getConstructor().newInstance();
                                    statusClass.getDeclaredMethod("changeTrackBackupStatusAfterDownload", BackupTrack.class)
                                            .invoke(statusUpdater, backupTrack);
                                } catch (Exception ignored) {
                                }
                                int insertStatus = App.instance.library.addTrack(backupTrack);
                                // Only insert codes above 200 count as added. Code 0 is neither
                                // added nor logged, and any other value, such as 150, is logged as
                                // event 36 along with the paths.
                                boolean added = insertStatus > 200;
                                if (!added && insertStatus != 0) {
                                    String existsInfo = "    exists:" + exists;
                                    new EventLogger().log(36, "n d track (" + t.title + ") added " + added
                                            + "   path " + t.path + "   ldy : " + t.localPath + "   " + existsInfo
                                            + "     status " + insertStatus);
                                }
                                // The open intent targets the finished file, and notification
                                // group slot 1 is refreshed before the per-track notification,
                                // keyed by the id cast to int, is cancelled.
                                PendingIntent intent = service.createOpenIntent(service.app, Uri.fromFile(new File(t.localPath)));
                                Object[] groups = service.groups;
                                groups[1] = DocumentFiles.refreshGroup(groups[1], service.groupKeys[1], service.notificationManager);
                                service.notificationManager.cancel((int) t.id);
                                CompletionNotifier notifier = new CompletionNotifier(service, t, intent);
                                // Handler() with no arguments binds to the current thread's
                                // Looper, which here is the callback's thread. The completion
                                // notification is shown one second after the progress notification
                                // was cancelled.
                                new Handler().postDelayed(notifier, 1000L);
                            } else {
                                completed = false;
                                // For an existing but undersized file, its size is reported on a
                                // separate thread and the error is sent with code 419. The finally
                                // block then also reports -1, so both reports run for this case.
                                if (exists) {
                                    String sizeInfo = info + "    size " + file.length();
                                    new Thread(new SmallFileReporter(service, file, sizeInfo)).start();
                                    service.reportError(t, 419, "");
                                } else {
                                    // A missing file is only logged here as event 6; the -1 error
                                    // report still comes from the finally block.
                                    new EventLogger().log(6, info);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (completed) {
                                t.state = 2;
                                for (DownloadListener listener : service.listeners) {
                                    listener.onProgress(t, 100);
                                }
                                MediaScannerConnection.scanFile(service.app, new String[]{t.localPath}, null, null);
                            } else {
                                service.reportError(t, -1, "");
                            }
                        }
                    }
                }
                break;
            }
            case 204: {
                // Start message, posted by a worker right after its output stream opened. It marks
                // the item as state 1 and shows the configured download path in a toast when an
                // activity is present.
                obj1 = msg.obj;
                if (obj1 != null) {
                    t = (FeedItem) obj1;
                    long id = t.id;
                    t.state = 1;
                    String path = service.settings.get("d_path");
                    BaseActivity activity = service.app.activity;
                    if (activity != null) {
                        Toaster.make(activity, LocaleConfig.getInstance().downloadingPrefix + " " + path, 1).show();
                    }
                    ProgressTracker tracker = ProgressTracker.getInstance();
                    DownloadStartedNotifier notifier = new DownloadStartedNotifier(service, t, path, id);
                    ProgressTracker.TaskWrapper task = new ProgressTracker.TaskWrapper<>(notifier);
                    // The entry starts empty and the start notification is its first task. It is
                    // stored under the track id, where later progress messages find it and queue
                    // their own tasks behind this one.
                    ProgressTracker.Entry<Notification> entry = new ProgressTracker.Entry<>(null);
                    ProgressTracker.Entry.submit(entry, task, false);
                    tracker.entries.put(id, entry);
                    for (DownloadListener listener : service.listeners) {
                        listener.onProgress(t, 0);
                    }
                }
                break;
            }
            case 300: {
                // Code 300 is posted when a worker's stop marker matches the track. The item is
                // finished through the service and listeners see 100.
                t = (FeedItem) msg.obj;
                service.finishTrack(t, true);
                for (DownloadListener listener : service.listeners) {
                    listener.onProgress(t, 100);
                }
                break;
            }
            // The worker posts 301 when free space is short or a write fails with "No space left
            // on device", and 302 when external storage is not mounted. Both are below 400, so the
            // object is the FeedItem itself.
            case 301:
            case 302:

                obj1 = msg.obj;
                if (obj1 != null) t = (FeedItem) obj1;
                service.reportError(t, msg.what, "w:" + msg.what);
                break;

            // Worker statuses of 400 and up arrive as an Object array of the track and a
            // diagnostic text. The track may be null, as with code 400, which is set when nothing
            // was taken from the queue.
            case 400:
            case 401:
            case 402:
            case 403:
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
            case 412:
            case 413:
            case 415:
            case 416:
            case 417:
            case 418:
                obj1 = msg.obj;
                if (obj1 != null) {
                    Object[] out = (Object[]) obj1;
                    service.reportError((FeedItem) out[0], msg.what, (String) out[1]);
                }
                break;
            case 409:

                // Code 409 comes from the worker's uncaught-exception handler, which posts it
                // without an object, so t stays null and the report has no track.
                obj1 = msg.obj;
                if (obj1 != null) t = (FeedItem) obj1;
                service.reportError(t, msg.what, "w:" + msg.what);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Long-lived thread that takes one item from the queue at a time and runs it through open,
     * write, optional conversion and status posting before cleanup makes it ready for the next
     * item.
     */
    public class DownloadWorker extends Thread {
        public DownloadWorker(int i) {
            setPriority(MAX_PRIORITY);
            workerIndex = i;
            // When a worker dies from an uncaught exception, 409 is posted, its stream and
            // ActiveDownloads id are released through cleanup, and a fresh worker with the same
            // index is started so the queue keeps being served.
            setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    status = 409;
                    handler.obtainMessage(409).sendToTarget();
                    cleanup();
                    if (thread instanceof DownloadWorker) {
                        thread.interrupt();
                        int index = ((DownloadWorker) thread).workerIndex;
                        DownloadWorker replacement = new DownloadWorker(index);
                        replacement.start();
                    }
                }
            });
            currentTrack = null;
        }

        /**
         * Read after a socket wait. When it is true, the track ends with 412.
         */
        public boolean cancelled = false;
        public FeedItem currentTrack = null;
        public HttpClient httpClient;
        public BufferedInputStream input = null;
        public File targetFile = null;
        public OutputStream output = null;
        /**
         * Allocated lazily at 8192 bytes for each track and set to null again by cleanup.
         */
        public byte[] buffer;
        /**
         * Set after a SocketException while waiting for the connection to return. It keeps read
         * bytes out of the buffer count and makes the loop reopen from bytesWritten, and it is
         * cleared on the next successful read.
         */
        public boolean waiting = false;
        public File localFile;

        /**
         * Stop marker: when it equals the current track's id, the read loop ends with 300 and any
         * running conversion is stopped. cleanup resets it to 0.
         */
        public long activeTrackId = 0L;
        /**
         * 200 means keep going. Any other value becomes the code of the message posted when the
         * track ends.
         */
        public int status = 200;
        /**
         * totalRead counts bytes received, buffered ones included, while bytesWritten counts only
         * bytes already flushed to output. Every reconnect resumes from bytesWritten and sets
         * totalRead back to it, so bytes still in the buffer are dropped and fetched again.
         */
        public long totalRead = 0;
        public long bytesWritten = 0;

        public int workerIndex;

        /**
         * startTime is set when the output opens. elapsedTime and lastReportTime are measured from
         * it in milliseconds to pace progress messages.
         */
        public long startTime = 0L;
        public long lastReportTime = 0L;
        public long elapsedTime = 0L;

        @Override
        public void interrupt() {
            super.interrupt();
            FeedItem t = this.currentTrack;
            if (t != null) {
                ActiveDownloads ad = ActiveDownloads.getInstance();
                long id = t.id;
                try {
                    ad.ids.remove(Long.valueOf(id));
                    ad.ids.isEmpty();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Used to choose between 302 (storage not mounted) and 406 (other output failure) when a
         * target file cannot be opened.
         */
        public final boolean isStorageMounted() {
            String externalStorageState = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(externalStorageState);
        }

        /**
         * Must run after every track: it releases the id, zeroes both byte counters, restores
         * status 200, clears the stop marker and closes input and client. The output is only
         * dropped here; run closes it before calling cleanup.
         */
        public final void cleanup() {
            ActiveDownloads ad = ActiveDownloads.getInstance();
            // Uses -1 when no track is set, so the removal is still attempted without a null
            // dereference.
            long id = currentTrack == null ? -1 : currentTrack.id;
            try {
                ad.ids.remove(Long.valueOf(id));
                ad.ids.isEmpty();
            } catch (Throwable ignored) {
            }

            totalRead = 0;
            bytesWritten = 0;
            status = 200;
            activeTrackId = 0L;
            try {
                if (input != null) {
                    input
                            .close();
                    input = null;
                }
                httpClient.close();
                httpClient = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            output = null;
            targetFile = null;
            buffer = null;
            this.currentTrack = null;
            // An explicit collection hint after the buffer and streams are released.
            System.gc();
        }

        // Opens the track's source from the given byte offset and returns its reported length
        public final long openFromOffset(long offset) throws IOException {
            long onSizeFromHeader = 0L;
            // Resuming at a nonzero offset is refused for streamType 3. In the read loop that
            // IOException lands in the generic catch and ends the track with 407.
            if (offset > 0) {
                FeedItem t = currentTrack;
                if (t != null && t.streamType == 3) {
                    throw new IOException();
                }
            }
            String url = currentTrack.getUrl();
            // A URL starting with "/" is read straight from disk. The file length is returned
            // without touching status or the byte counters.
            if (url != null && url.startsWith("/")) {
                localFile = new File(url);
                input = new BufferedInputStream(new FileInputStream(localFile));
                return (long) ((localFile.length()));
            }
            // Any client from an earlier connection is closed before a new one is built, so each
            // reconnect starts from a fresh request.
            if (httpClient != null) httpClient.close();
            httpClient = new HttpClient(40000, 90000);
            httpClient.setBody(new HttpClient.FormBody(1, url));
            // Asks the server to start at the given byte. For example, offset 524288 sends
            // "bytes=524288-", and offset 0 asks for the whole body.
            String range = "bytes=" + offset + "-";
            if (httpClient.connection != null) {
                try {
                    httpClient.connection.setRequestProperty("Range", range);
                } catch (Exception e) {

                    httpClient.connection.setRequestProperty("Range", range);
                }
            }
            try {
                httpClient.configure(true);
                httpClient.connect();
                status = 200;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed connect becomes 412 on the first open and 413 on a resume, which lets
                // handleMessage tell the two apart.
                if (offset == 0) {
                    status = 412;

                }
                else {
                    status = 413;
                }
            }
            if (status == 200) {
                onSizeFromHeader = (long) (httpClient.getContentLength());

                // An unknown length of -1 is accepted except for sourceType 3. The stream is read
                // without a known size, and since run then has expectedLength -1, the early-end
                // reconnect check never fires and the end of stream counts as completion.
                if (onSizeFromHeader == -1 && this.currentTrack.sourceType != 3) {
                    input = new BufferedInputStream(httpClient.getInputStream());
                    totalRead = bytesWritten;
                    return onSizeFromHeader;
                }
                // Any other length below 700 bytes, including 0 and -1 for sourceType 3, is
                // rejected as 402 without opening the input stream.
                if (onSizeFromHeader < 700) {
                    status = 402;
                    return onSizeFromHeader;
                }

                // The old input from a previous connection is closed before the new stream
                // replaces it.
                if (input != null) try {
                    input.close();
                }
                catch (Exception e) { e.printStackTrace(); }
                if ((onSizeFromHeader < 700) && (onSizeFromHeader > 0)) {
                    try {
                        httpClient.close();
                    }
                    catch (Exception e) { }
                    if(status == 200) {
                        httpClient.setBody(new HttpClient.FormBody(1, this.currentTrack.getUrl()));
                                try {
                                    httpClient.connect();
                                } catch (ConnectException e) {
                                    e.printStackTrace();
                                    if(offset != 0) status = 413;
                                    else status = 412;
                                }
                        onSizeFromHeader = (long) (httpClient.getContentLength());
                        if (onSizeFromHeader < 700 && onSizeFromHeader > 0) {
                            status = 402;
                            if (currentTrack != null) currentTrack.url = null;
                        }
                        else {
                            input = new BufferedInputStream(httpClient.getInputStream());
                            status = 200;
                        }
                    }
                }
                else {
                    // With a length of at least 700 known here, this branch opens the new input
                    // and keeps status at 200.
                    status = 200;

                    input = new BufferedInputStream(httpClient.getInputStream());
                }
                if(status == 200) {
                    // Reads restart from the last written position
                    totalRead = bytesWritten;
                }
            }
            // For a resume this is the length of the remaining range, so callers add bytesWritten.
            // For example, 3,000,000 written plus 2,000,000 reported gives an expectedLength of
            // 5,000,000.
            return (onSizeFromHeader);
        }



        @Override
        public void run() {
            // Each pass of the loop below handles exactly one queue item from take to cleanup.
            cancelled = false;
            String downloadDir = null;
            long expectedLength = -1;
            File downloadDirFile = null;
            long openResultLength = -1;
            while (!this.isInterrupted()) {
                try {
                    // Blocks until an item is queued. Throwing InterruptedException clears the
                    // interrupt flag, so the check below passes and the worker waits on the queue
                    // once more.
                    currentTrack = queue.take();
                } catch (InterruptedException e) {
                    if (!this.isInterrupted()) {
                        try {
                            currentTrack = queue.take();
                        } catch (InterruptedException e1) {
                        }
                    }
                } finally {
                    // currentTrack is null here only if no item was taken, because cleanup cleared
                    // it at the end of the previous pass. In that case status 400 skips all work,
                    // and 400 is posted with a null track.
                    if (currentTrack != null) {
                        startTime = 0L;
                        lastReportTime = 0L;
                        elapsedTime = 0L;
                        // Registered here and removed again by cleanup or interrupt.
                        ActiveDownloads.getInstance().add(currentTrack.getId());
                        LicenseManager settings = LicenseManager.getInstance();
                        downloadDir = settings.get("d_path");
                        downloadDirFile = new File(downloadDir);
                        // A missing download folder is created with mkdirs when it is directly
                        // writable, or through the granted document tree otherwise. If neither
                        // applies, creation is left to the writability checks further down.
                        if (!downloadDirFile.exists()) {
                            if (DocumentFiles.isDirectlyWritable(downloadDir)) {
                                downloadDirFile.mkdirs();
                            } else if (settings.hasTreeAccess()) {
                                try {
                                    // Walk up until an existing document folder is found, then create the missing ones
                                    String parent = downloadDir;
                                    while (true) {
                                        // Each step drops one path segment and any trailing slash.
                                        // For example, from "/storage/X/Music/New" the walk stops
                                        // at "/storage/X/Music" if it exists there, then finds or
                                        // creates "New".
                                        parent = FileUtils.getParentPath(parent).replaceAll("/$", "");
                                        DocumentFile dir = DocumentFiles.fromPath(parent);
                                        if (dir != null && dir.exists()) {
                                            // The remaining segments after the existing parent are
                                            // each found or created in order, every one inside the
                                            // folder returned for the segment before it.
                                            for (String name : downloadDir.substring(parent.length() + 1).split("/")) {
                                                dir = dir.findFile(name) != null ? dir.findFile(name) : dir.createDirectory(name);
                                            }
                                            break;
                                        }
                                        // The walk gives up once the parent path no longer
                                        // contains "storage", so it cannot climb past the storage
                                        // roots.
                                        if (!parent.contains("storage")) {
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        this.status = 400;
                    }
                }

                try {


                    // A failing connectivity check is treated the same as being offline, and
                    // either one becomes 401.
                    if (!isNetworkAvailable()) {
                        status = 401;
                    }
                } catch (Exception e) {
                    status = 401;
                }
                if (status == 200) {
                    if (buffer == null) {
                        buffer = new byte[8192];
                    }
                    try {
                        // The first open always starts at byte 0. Only on success are both
                        // counters zeroed and the reported length taken as the expected size; an
                        // exception from the open becomes 404.
                        openResultLength = (long) (openFromOffset(0));
                        if (status == 200) {
                            totalRead = bytesWritten = 0;
                            expectedLength = openResultLength;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        status = 404;
                    }
                }
                if (status == 200) {
                    // Require 10 MB of free space beyond the file size
                    StorageManager sm = StorageManager.getInstance();
                    StorageManager.StorageInfo primary;
                    // Space is checked on storage 2 when removable storage exists and the download
                    // folder lies under its path, and on storage 1 otherwise.
                    if (sm.hasRemovableStorage() && downloadDir.startsWith(sm.getRemovablePath())) {
                        primary = sm.getStorage(2);
                    } else {
                        primary = sm.getStorage(1);
                    }
                    // 10485760 bytes is 10 MiB. A 5,000,000-byte file needs more than 15,485,760
                    // bytes available, while an unknown length of -1 only lowers the limit by one
                    // byte.
                    if (primary.availableBytes <= 10485760 + openResultLength) {
                        status = 301;
                    }
                }
                if (status == 200) {
                    // The trailing slash is trimmed so that a single "/" can be added later when
                    // finalPath is built.
                    if (downloadDir.endsWith("/")) {
                        downloadDir = downloadDir.substring(0, downloadDir.length() - 1);
                    }

                    boolean directFolderWritable = false;
                    try {
                        if (downloadDirFile == null) {
                            downloadDirFile = new File(downloadDir);
                        }
                        // The File-level write check picks the output path: plain FileOutputStream
                        // when writable, DocumentFile and ContentResolver otherwise.
                        directFolderWritable = downloadDirFile.canWrite();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String newName = ServiceLocator.fileNamer().makeFileName(currentTrack.getFileName(), downloadDir);
                    String baseName;
                    // Names already ending in .mp3, .webm or .wma are kept as they are. Any other
                    // name gets the track's extension appended, so "Song" becomes "Song" followed
                    // by that extension.
                    if (newName.endsWith(".mp3")
                            || newName.endsWith(".webm")
                            || newName.endsWith(".wma")) {
                        baseName = newName;
                    } else {
                        baseName = newName + (currentTrack.extension);
                    }
                    String filename = baseName;


                    if (directFolderWritable == false) {

                        // Document-tree output gives a distinct code for each failure: 415 when
                        // the folder is missing, 416 when it is not writable, 418 when createFile
                        // returns null and 417 when the stream cannot be opened. targetFile stays
                        // null on this path, so the later conversion step is skipped.
                        DocumentFile dir = DocumentFiles.fromPath(downloadDir);
                        if (dir != null && dir.exists()) {
                                if (dir.canWrite()) {
                                    DocumentFile file;
                                    file = dir
                                            .createFile("audio/mp3", filename);
                                    if (file != null) {
                                        try {
                                            output = app.getContentResolver().openOutputStream(file.getUri());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            status = 417;
                                        }
                                    } else {
                                        status = 418;
                                    }
                                } else {
                                    status = 416;
                                }
                            } else {
                                status = 415;
                            }
                    }
                    else {

                            // Plain-file output creates the folder and file if needed and opens
                            // the stream with append false, truncating anything left from an
                            // earlier attempt.
                            File downloadPathFile = new File(downloadDir);
                            if (!downloadPathFile.exists()) {
                                downloadPathFile.mkdirs();

                            }
                            targetFile = new File(downloadPathFile, filename);
                            try {
                                if (!targetFile.exists()) {
                                    targetFile.createNewFile();
                                }
                            }
                            catch (Exception fnp) {
                            }
                            try {
                                output = new FileOutputStream(targetFile, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Clean up broken file if created
                                try {
                                    if (targetFile != null && targetFile.exists()) {
                                        targetFile.delete();
                                    }
                                } catch (Exception ignore) {}
                                String exMessage = e.getMessage();
                                try {
                                    downloadPathFile = new File(downloadDir);
                                    if (!downloadPathFile.exists()) {
                                        downloadPathFile.mkdirs();
                                    }
                                }
                                catch (Exception ignored) {
                                }
                                if (exMessage != null) {
                                    if (exMessage.contains("EINVAL")) {
                                        // The name was rejected; fall back to a generated one
                                        try {
                                            // The fallback name is "autogenereated_file_name" plus
                                            // a random int in [0, Integer.MAX_VALUE) and ".mp3".
                                            // If this also fails, the status becomes 302 or 406
                                            // and event 35 is logged.
                                            int rndm = new Random().nextInt(Integer.MAX_VALUE);
                                            filename = "autogenereated_file_name" + rndm + ".mp3";
                                            targetFile = new File(downloadPathFile, filename);
                                            try {
                                                if (!targetFile.exists()) targetFile.createNewFile();
                                            } catch (Exception fnp) { }
                                            output = new FileOutputStream(targetFile, false);
                                        } catch (Exception e3) {
                                            status = isStorageMounted() == false ? 302 : 406;
                                            new EventLogger().log(35, ""+"1" + " e:" + e.getClass().getSimpleName()+" message:" + e.getMessage()+"  status " + status + "   path " + targetFile.getAbsolutePath());
                                        }
                                    } else {
                                        // Other messages get one retry with the same name under
                                        // the folder File made during setup. If it fails, the
                                        // message is kept on the track as errorMessage, the status
                                        // becomes 302 or 406, and event 34 is logged.
                                        try {
                                            if (targetFile != null && targetFile.exists()) {
                                                targetFile.delete();
                                            }
                                        } catch (Exception ignore) {
                                        }
                                        try {
                                            targetFile = new File(downloadDirFile, filename);
                                            output = new FileOutputStream(targetFile, false);
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                            currentTrack.errorMessage = e2.getMessage();
                                            status = isStorageMounted() == false ? 302 : 406;
                                            new EventLogger().log(34, ""+"3" + " e:" + e.getClass().getSimpleName()+" message:" + e.getMessage() + "  status " + status + "   path " + targetFile.getAbsolutePath());
                                        }
                                    }
                                } else {
                                    // A failure with no message skips both retries and goes
                                    // straight to 302 or 406.
                                    status = isStorageMounted() == false ? 302 : 406;
                                }
                            }

                    }

                    // The start message goes out only once an output exists, and startTime is set
                    // just before it so that elapsed times measure the transfer. A null output at
                    // this point becomes 406.
                    if (status == 200) {
                        if (output != null) {
                            startTime = System.currentTimeMillis();
                            handler.obtainMessage(204, currentTrack).sendToTarget();
                        } else {
                            status = 406;
                        }
                    }
                    // count is the number of bytes currently held in buffer, from 0 to 8192. Each
                    // read fills only the free tail of the buffer.
                    int count = 0;
                    while (!this.isInterrupted() && status == 200) {
                        int read = -1;
                        try {
                            read = input.read(buffer, count, 8192 - count);
                            if (read != -1) {
                                totalRead += read;
                            }

                            // Stream ended early: reconnect from the last written byte
                            if(read == -1 && totalRead < expectedLength * 0.999 && expectedLength > 2048) {
                                openResultLength = (long) (openFromOffset(bytesWritten));
                                if(status != 200) {
                                    break;
                                }
                                // The new expected total is the bytes already on disk plus the
                                // length the server reports for the remaining range.
                                expectedLength = bytesWritten + openResultLength;
                                totalRead = bytesWritten;
                                count = 0;
                                continue;
                            }
                            if (waiting) {
                                waiting = false;
                            }
                        } catch (SocketException e1) {
                            e1.printStackTrace();
                            if(this.activeTrackId != currentTrack.getId()) {
                                if(currentTrack.getMode()==3) status = 401;
                                else {
                                    waiting = true;
                                    synchronized (this) {
                                        try {
                                            this.wait();

                                            this.wait(3000);
                                        }
                                        catch (Exception e) {
                                        }
                                        finally {
                                            if(this.cancelled) status = 412;

                                        }
                                    }

                                }
                            }
                        }
                        catch (SocketTimeoutException ste) {
                            ste.printStackTrace();
                            try {

                                read = input.read(buffer, count, 8192 - count);
                                if (read != -1) {
                                    totalRead += read;
                                }

                                if(read == -1 && totalRead < expectedLength * 0.999 && expectedLength > 2048) {
                                    openResultLength = (long) (openFromOffset(bytesWritten));
                                    if(status != 200) {
                                        break;
                                    }
                                    expectedLength = bytesWritten + openResultLength;
                                    totalRead = bytesWritten;
                                    count = 0;
                                    continue;
                                }
                            }
                            catch (IOException e2) {
                                status = 407;
                                e2.printStackTrace();

                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            try {
                                String message = e.getLocalizedMessage();
                                if (message.contains("unexpected end of stream")) {
                                    openResultLength = (long) (openFromOffset(bytesWritten));
                                    if(status == 200) {

                                        totalRead = bytesWritten;
                                        count = 0;

                                        expectedLength = totalRead + openResultLength;
                                        continue;
                                    }
                                }

                            }
                            catch (Exception e1) {
                                e1.printStackTrace();
                                status = 407;
                            }
                            status = 407;
                        }

                        // The stop marker is checked after every read. If it matches, the else
                        // branch ends the track with 300 and zeroed counters.
                        if(this.activeTrackId != currentTrack.getId()) {
                            // Once the worker has been woken from a socket wait, it either ends
                            // with 412 on cancel or reopens from bytesWritten. A failed reopen
                            // becomes 413; a successful one starts over with an empty buffer.
                            if (waiting) {
                                try {
                                    if (this.cancelled) status = 412;
                                } catch (Exception e) {
                                    status = 405;
                                }
                                if (status == 200) {
                                    try {
                                        expectedLength = bytesWritten + openFromOffset(bytesWritten);
                                    } catch (IOException e) {
                                        status = 413;
                                    }
                                }
                                if (status == 200) {
                                    count = 0;
                                    continue;
                                }
                            }
                            if (status == 200) {
                                // A read of -1 that got past the early-end check, while not
                                // waiting, means the download is complete. The remaining count
                                // bytes are flushed, bytesWritten is brought up to totalRead, and
                                // the status becomes 203.
                                if (read < 0 && !waiting) {
                                    new EventLogger();

                                    try {
                                        output.write(buffer, 0, count);
                                        bytesWritten = totalRead;


                                    } catch (Exception e) {
                                    }
                                    String finalPath = null;
                                    if (downloadDir.endsWith("/")) {
                                        finalPath = downloadDir + filename;
                                    }
                                    else {
                                        finalPath = downloadDir + "/" + filename;
                                    }
                                    status = 203;
                                    int orgKindFile = currentTrack.sourceType;
                                    // Conversion runs only for source types 1, 3, 5 and 8, when
                                    // the "transcode" flag is on, and only for plain-file output,
                                    // because document-tree output leaves targetFile null.
                                    if (
                                            ((orgKindFile == 1 || orgKindFile == 3 || orgKindFile == 5  || orgKindFile == 8)

                                                    && FeatureFlags.getInstance().isEnabled("transcode") && targetFile != null))
                                     {
                                                Conversion.Result result = null;
                                                try {
                                                    FfmpegConverter converter = ServiceLocator.createConverter();
                                                    converter.setFFmpegCallback(new ConversionListener() {
                                                        @Override
                                                        public void onProgress(float progress, String text) {
                                                            // Conversion progress is turned into an ordinary 201
                                                            // message. A final 100 is skipped, a matching stop
                                                            // marker stops the converter, and the byte figure is
                                                            // scaled from the file size, so a 6,000,000-byte
                                                            // file at 40 percent reports 2,400,000.
                                                            if (progress == 100f) return;
                                                            if(activeTrackId == currentTrack.id) {
                                                                converter.stop();
                                                                return;
                                                            }
                                                            long currentTime = System.currentTimeMillis();
                                                            elapsedTime = currentTime - startTime;
                                                            ProgressUpdate pu = DownloadManager.this.new ProgressUpdate();
                                                            pu.elapsedMs = elapsedTime;
                                                            pu.totalBytes = targetFile.length();
                                                            pu.downloadedBytes = (long) (pu.totalBytes * (progress / 100f));
                                                            pu.track = currentTrack;
                                                            handler.obtainMessage(201, (int) pu.track.id, 0, pu).sendToTarget();
                                                        }
                                                    });
                                                    // The MP3 is written next to finalPath with ".webm"
                                                    // in the track's file name replaced by ".mp3", and
                                                    // the downloaded original is removed after
                                                    // conversion.
                                                    converter.removeOriginalFileAfterConversion(true);
                                                    converter.setFormat(AudioFormat.MP3);
                                                    converter.setMP3EncoderLib(EncoderLibs.fromIndex(1));
                                                    converter.setOutputFolder(FileUtils.getParentPath(finalPath));
                                                {
                                                    converter.setOutputFilename(currentTrack.getFileName()
                                                        .replace(".webm", ".mp3")
                                                    );
                                                }
                                                converter.setTrack(currentTrack);
                                                result = converter.convert(targetFile);
                                                }
                                                catch (Exception e) {
                                                    e.printStackTrace();
                                                    e.getLocalizedMessage();
                                                    e.getClass().getSimpleName();
                                                }
                                                finally{
                                                    // After conversion the stop marker turns the result
                                                    // into 300. Otherwise a positive result status uses
                                                    // the converted file unless it is missing or 5000
                                                    // bytes or smaller. A result status of 0 or below
                                                    // uses finalPath, and a null result after an
                                                    // exception uses the unconverted file.
                                                    if(this.activeTrackId != currentTrack.getId()) {
                                                        if (result != null) {
                                                            if (result.status > 0) {
                                                                currentTrack.setLocalPath(result.outputPath);
                                                                try {
                                                                    File f = new File(currentTrack.getLocalPath());
                                                                    if (!f.exists() || f.length() <= 5000) {
                                                                        currentTrack.setLocalPath(targetFile.getAbsolutePath());
                                                                    }
                                                                }
                                                                catch (Exception f) {
                                                                    currentTrack.setLocalPath(targetFile.getAbsolutePath());
                                                                }
                                                            }
                                                            else {
                                                                currentTrack.setLocalPath(finalPath);
                                                            }
                                                        }
                                                        else {
                                                            currentTrack.setLocalPath(targetFile.getAbsolutePath());
                                                        }
                                                    }
                                                    else {
                                                        status = 300;
                                                    }
                                                }
                                    }
                                    else {
                                        // Without conversion, the local path is simply the folder
                                        // joined with the file name.
                                        currentTrack.setLocalPath(String.valueOf(finalPath));
                                    }

                                    try {

                                        // When the download completes, any copy of the track kept
                                        // under the app's external files "cachedmedia" folder by
                                        // its cache name is deleted. Errors there are ignored.
                                        String cacheDirPath = App.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/cachedmedia/";
                                        File cacheDir = new File(cacheDirPath);
                                        if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
                                            String cachePath = currentTrack.getCacheName();
                                            File fileToCache = new File(cacheDir, cachePath);
                                            if (fileToCache != null && fileToCache.exists()) {
                                                fileToCache.delete();
                                            }
                                        }

                                    } catch (Exception e) {
                                    }
                                }
                                // Bytes from a read made while waiting are not counted into the
                                // buffer.
                                if (!waiting) {
                                    count = count + read;
                                }

                                // A full 8192-byte buffer is written in one call. "No space left
                                // on device" becomes 301, any other write error gets one more
                                // attempt and then 408, and bytesWritten only catches up with
                                // totalRead after the write.
                                if (count == 8192) {
                                    try {
                                        output.write(buffer);
                                    } catch (IOException e) {
                                        if (String.valueOf(e.getMessage()).contains("No space left on device")) {
                                            status = 301;
                                        }
                                        else {
                                            try {
                                                output.write(buffer);

                                            } catch (IOException e2) {
                                                status = 408;

                                            }
                                        }
                                    }
                                    bytesWritten = totalRead;

                                    count = 0;
                                }
                            }
                            // About every 1701 ms of elapsed time, a 201 message goes out with the
                            // flushed byte count against expectedLength and the id cast to int in
                            // arg1.
                            long currentTime = System.currentTimeMillis();
                            elapsedTime = currentTime - startTime;
                            if ((elapsedTime - lastReportTime) >= 1701) {
                                lastReportTime = elapsedTime;
                                ProgressUpdate pu = DownloadManager.this.new ProgressUpdate();
                                pu.totalBytes = expectedLength;
                                pu.elapsedMs = elapsedTime;
                                pu.downloadedBytes = bytesWritten;
                                pu.track = currentTrack;
                                handler.obtainMessage(201, (int) currentTrack.getId(), 0, pu).sendToTarget();
                            }
                            continue;
                        }
                        else {
                            status = 300;
                            totalRead = bytesWritten = 0;
                            break;
                        }
                    }
                    // For every status except 203, including stopped and failed tracks, the local
                    // path is set to the planned folder and file name.
                    if (status != 203) {
                        String finalPath = null;
                        if (downloadDir.endsWith("/")) finalPath = downloadDir + filename;
                        else {
                            finalPath = downloadDir + "/" + filename;
                        }
                        currentTrack.setLocalPath(finalPath);
                    }
                }
                // The HTTP client is closed only when an input stream was opened, and the output
                // is closed before cleanup drops it.
                if (input != null) { try { httpClient.close(); }
                catch (Exception e) { } }
                if (this.output != null) try { this.output.close();
                output = null; } catch (Exception e) { }
                // For statuses of 400 and up, a connectivity probe runs first, but only while the
                // app reports itself online. The probe connects with a 1500 ms timeout and counts
                // as up only on a 204 response with an empty body. Its result goes into the error
                // text along with cancelled, the online flag and totalRead.
                if (status >= 400) {
                    boolean internetUp = false;
                    if (App.getInstance().isOnline()) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
                            urlc.setRequestProperty(LocaleConfig.getInstance().userAgentHeader, "Android");
                            urlc.setRequestProperty(LocaleConfig.getInstance().connectionKey, "close");
                            urlc.setConnectTimeout(1500);
                            urlc.connect();
                            internetUp = (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
                            urlc.disconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                            internetUp = false;
                        }

                    }
                    String errorMsg = "ip: " + (cancelled+ "") + "  wifi/3g: " + App.getInstance().isOnline() + "  connection: " + internetUp+ "   totread: "+ totalRead;
                    // The array of track and error text is the shape that handleMessage's 4xx
                    // cases unpack. Lower statuses such as 203, 300, 301 and 302 are posted with
                    // the track alone.
                    Object[] out = {currentTrack, errorMsg};
                                handler.obtainMessage(status, out).sendToTarget();
                } else {
                    handler.obtainMessage(status, currentTrack).sendToTarget();
                }
                // cleanup resets all per-track state, and downloadDirFile is set to null so the
                // next item builds its own folder File from the current setting.
                cleanup();
                downloadDirFile = null;
            }
        }
    }

    /**
     * Carrier for message 201, built by workers and by the conversion listener. Its three numbers
     * feed the permille and percent math in handleMessage.
     */
    public class ProgressUpdate {
        public long downloadedBytes;
        public long totalBytes;
        public long elapsedMs;
        public FeedItem track;
    }
}
