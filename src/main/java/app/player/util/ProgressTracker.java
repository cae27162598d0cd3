package app.player.util;

import android.app.Notification;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs small tasks off the main thread, one executor for the session's state and one for its
 * metadata, and hands each result back on the main thread.
 */
public class ProgressTracker
{
    private static final ProgressTracker instance = new ProgressTracker();
    public final Executor stateExecutor = Executors.newSingleThreadExecutor(ProgressTracker::daemon);
    public final Executor metadataExecutor = Executors.newSingleThreadExecutor(ProgressTracker::daemon);

    /** The notification of each download, by the download's id. */
    public final Map<Long, Entry<Notification>> entries = new ConcurrentHashMap<>();

    public static ProgressTracker getInstance() {
        return instance;
    }

    /** Whether the download has a notification. */
    public boolean contains(final long id) {
        return this.entries.containsKey(id);
    }

    private static Thread daemon(final Runnable work) {
        final Thread thread = new Thread(work, "progress");
        thread.setDaemon(true);
        return thread;
    }

    public interface TaskCallable<T>
    {
        /** Runs on the executor. */
        T run();

        /** Runs on the main thread with run's result. */
        void success(T result);
    }

    public static class TaskWrapper<T> implements Runnable
    {
        final TaskCallable<T> callable;

        public TaskWrapper(final TaskCallable<T> callable) {
            this.callable = callable;
        }

        @Override
        public void run() {
            final T result = this.callable.run();
            new Handler(Looper.getMainLooper()).post(() -> this.callable.success(result));
        }
    }

    public static class Worker
    {
        /** Queues the task; tasks of one executor run in the order posted, artwork or not. */
        public static void post(final Executor executor, final TaskWrapper<?> task, final boolean withArtwork) {
            executor.execute(task);
        }
    }

    /** The latest result of the tasks run for one thing, such as a download's notification. */
    public static class Entry<T>
    {
        public volatile T value;

        public Entry(final T initial) {
            this.value = initial;
        }

        /** Runs the task on the state executor and keeps its result. */
        public static <T> void submit(final Entry<T> entry, final TaskWrapper<T> task, final boolean withArtwork) {
            Worker.post(getInstance().stateExecutor, new TaskWrapper<>(new TaskCallable<T>() {
                @Override
                public T run() {
                    return entry.value = task.callable.run();
                }

                @Override
                public void success(final T result) {
                    task.callable.success(result);
                }
            }), withArtwork);
        }
    }
}
