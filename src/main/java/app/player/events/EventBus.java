package app.player.events;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Tells the screens on the main thread of a changed item: a playlist, or an item being deleted.
 */
public class EventBus
{
    private static final EventBus instance = new EventBus();
    public final CopyOnWriteArrayList<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void post(final Object event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (final Consumer<Object> subscriber : this.subscribers) {
                subscriber.accept(event);
            }
        });
    }
}
