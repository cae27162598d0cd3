/*
 * Keeps one process-wide set of running download ids, backed by a concurrent set so that threads
 * can add and read ids without locking.
 */
package app.media.download;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ids of the downloads under way.
 */
public class ActiveDownloads
{
    private static final ActiveDownloads instance = new ActiveDownloads();
    public final Collection<Long> ids = ConcurrentHashMap.newKeySet();

    public static ActiveDownloads getInstance() {
        return instance;
    }

    public void add(final long id) {
        this.ids.add(id);
    }
}
