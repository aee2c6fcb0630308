/*
 * Buses are created on first request by name and kept for the life of the process. Subscribers are
 * matched by scanning their public methods at each delivery, not at registration. post walks the
 * subscriber list and passes each subscriber and event to deliver, which picks the thread from the
 * method name. postSticky stores the event before posting it, so registerSticky can replay it to
 * subscribers that register later.
 */
package com.qihoo.haosou._public.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.qihoo.haosou.msearchpublic.util.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small event bus, one per name. A posted event goes to every registered subscriber's public
 * one-argument method whose parameter type fits it: onEvent runs on the posting thread,
 * onEventMainThread on the main thread, onEventBackgroundThread off the main thread and
 * onEventAsync on a pool thread. A sticky event is kept (the last one per class) for later readers.
 */
public class QEventBus {
    /**
     * Reached only through the synchronized getEventBus, so each name maps to one bus even when
     * threads race.
     */
    private static final Map<String, QEventBus> buses = new HashMap<String, QEventBus>();
    /**
     * One thread, so onEventBackgroundThread calls posted from the main thread run one after
     * another in posting order.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Grows as needed, so onEventAsync calls can run in parallel with each other.
     */
    private static final ExecutorService async = Executors.newCachedThreadPool();

    /**
     * Copy-on-write lets post iterate while handlers register or unregister; a running iteration
     * sees the list as it was when the iteration began.
     */
    private final List<Object> subscribers = new CopyOnWriteArrayList<Object>();
    /**
     * Keyed by the event's exact runtime class, so a second postSticky of the same class replaces
     * the first.
     */
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<Class<?>, Object>();

    public static QEventBus getEventBus() {
        return getEventBus("");
    }

    public static synchronized QEventBus getEventBus(String name) {
        QEventBus bus = buses.get(name);
        if (bus == null) {
            bus = new QEventBus();
            buses.put(name, bus);
        }
        return bus;
    }

    public void register(Object subscriber) {
        // Null and repeated registrations are ignored, so each fitting method of a subscriber is
        // called once per event.
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    /** Registers and at once delivers the sticky events the subscriber takes. */
    public void registerSticky(Object subscriber) {
        register(subscriber);
        // Replays every stored sticky event; deliver skips those for which the subscriber has no
        // fitting method.
        for (Object event : stickyEvents.values()) {
            deliver(subscriber, event);
        }
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Object subscriber : subscribers) {
            deliver(subscriber, event);
        }
    }

    public void postSticky(Object event) {
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    public <T> T getStickyEvent(Class<T> eventType) {
        return eventType.cast(stickyEvents.get(eventType));
    }

    public void removeStickyEvent(Class<?> eventType) {
        stickyEvents.remove(eventType);
    }

    private void deliver(final Object subscriber, final Object event) {
        // Decided once per delivery, from the thread that posts.
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        // getMethods also returns inherited public methods, so a handler declared in a superclass
        // fires too. A subscriber with several fitting methods, such as onEvent(Object) and
        // onEvent(SomeEvent), has each of them called.
        for (final Method method : subscriber.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // The filter accepts any name that starts with onEvent, but only the four exact names
            // below are dispatched. isInstance also matches parameters declared as a supertype of
            // the event.
            if (!method.getName().startsWith("onEvent") || params.length != 1 || !params[0].isInstance(event)) {
                continue;
            }
            Runnable call = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reflection errors and exceptions thrown by the handler are logged here
                        // and not passed back to the poster, so one failing handler does not stop
                        // delivery to the rest.
                        method.setAccessible(true);
                        method.invoke(subscriber, event);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            };
            String name = method.getName();
            if (name.equals("onEvent")) {
                call.run();
            } else if (name.equals("onEventMainThread")) {
                if (onMain) {
                    call.run();
                } else {
                    // The call runs later on the main thread, after post has returned.
                    new Handler(Looper.getMainLooper()).post(call);
                }
            } else if (name.equals("onEventBackgroundThread")) {
                if (onMain) {
                    // Only posts made from the main thread move to the single background thread; a
                    // post from any other thread runs the handler directly on that thread.
                    background.execute(call);
                } else {
                    call.run();
                }
            } else if (name.equals("onEventAsync")) {
                async.execute(call);
            }
        }
    }
}
