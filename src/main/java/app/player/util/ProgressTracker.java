package app.player.util;

import android.os.Handler;
import android.os.Looper;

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

    public static ProgressTracker getInstance() {
        return instance;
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
        private final TaskCallable<T> callable;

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
}
