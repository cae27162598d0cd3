/*
 * Inflates the file browser's search panel into the given container and runs search work off the
 * main thread. Jobs wait in a queue, and JobThread takes and runs them one at a time, in order.
 * InitJob collects every path below the current folder through the subclass's collectPaths and
 * then replaces results with that list.
 */
package app.explorer.browser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zz.invenio.carmen.R;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import zby.gpekq.hc.atthrcp.kfjn.ejn.ui.BrowserActivity;

/**
 * The file browser's search panel and the background jobs behind it.
 */
public abstract class SearchWorker<T>
{
    public View root;
    public BrowserBase browser;
    public BrowserActivity activity;
    public ArrayList<T> results;
    public LinkedBlockingQueue<Job> jobQueue;
    public Thread workerThread;
    /**
     * These flags are volatile so the worker thread sees changes made from another thread.
     */
    public volatile boolean stopped;
    public volatile boolean cancelled;

    public SearchWorker(final BrowserActivity host, final ViewGroup container) {
        this.activity = host;
        this.root = LayoutInflater.from(host).inflate(R.layout.fileexplorer_search, container, false);
        container.addView(this.root);
    }

    public abstract void reset();

    public abstract void collectPaths(T folder, ArrayList<T> found);

    /** Cancels the running job and drops the panel. */
    public void release() {
        this.cancelled = true;
        this.reset();
        this.root = null;
    }

    public abstract class Job implements Runnable
    {
    }

    /** Takes jobs and runs them until stopped. */
    public class JobThread extends Thread
    {
        private final LinkedBlockingQueue<Job> queue;

        public JobThread(final LinkedBlockingQueue<Job> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            // stopped is checked only between jobs, so it does not end a job that is running or a
            // take that is waiting. An interrupt during take ends the thread.
            while (!SearchWorker.this.stopped) {
                try {
                    this.queue.take().run();
                }
                catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    /** The first job: every path below the folder shown. */
    public class InitJob extends Job
    {
        @Override
        public void run() {
            final ArrayList<T> found = new ArrayList<>();
            SearchWorker.this.collectPaths((T)SearchWorker.this.browser.dataSource.currentPath, found);
            // results is replaced by a new list rather than filled in place.
            SearchWorker.this.results = found;
        }
    }
}
