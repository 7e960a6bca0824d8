/*
 * Routes events by tag through one shared instance that holds a channel per tag, created by
 * channel on first use. dispatch sends a message straight to the channel's subscribers. When the
 * channel has a request, dispatch first runs that request on an io thread. Delivery to subscribers
 * always happens on the main looper. unregister and unbind take subscribers off a channel and
 * cancel its request.
 */
package com.landalin.xlib.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.landalin.xlib.http.request.RequestConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.schedulers.Schedulers;

/**
 * Tagged events (a tag is any object with equals, e.g. a String or an Integer). Every static entry
 * gives an {@link EventRegistration} for the tag. An event of a tag with a request runs it on an
 * io thread first; subscribers get every event on the main thread.
 */
public final class EventBus {

    private static final EventBus DEFAULT = new EventBus();
    /**
     * Main-thread handler used both to finish processed events and to re-post deliveries that
     * start off the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Map<Object, Channel> channels = new ConcurrentHashMap<>();

    static final class Channel {
        /**
         * The request run on each event before delivery; volatile so a dispatch on any thread
         * reads the latest value.
         */
        volatile RequestConfig<?> processor;
        /**
         * Copy-on-write so a subscriber can unregister during delivery without disturbing the
         * loop.
         */
        final List<EventSubscriber> subscribers = new CopyOnWriteArrayList<>();
        /**
         * Counts events handed to the request but not yet delivered; isProcessing reads it.
         */
        final AtomicInteger processing = new AtomicInteger();
    }

    private EventBus() {
    }

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public static EventRegistration with(Object tag) {
        return new EventRegistration(tag);
    }

    public static EventRegistration obtain(Object tag) {
        return with(tag);
    }

    public static EventRegistration observe(Object tag) {
        return with(tag);
    }

    public static EventRegistration register(Object tag) {
        return with(tag);
    }

    public static EventRegistration poster(Object tag) {
        return with(tag);
    }

    public static EventRegistration post(Object tag) {
        return with(tag);
    }

    public static EventRegistration newEvent(Object tag) {
        return with(tag);
    }

    public static EventRegistration get(Object tag) {
        return with(tag);
    }

    public static EventRegistration request(Object tag) {
        return with(tag);
    }

    public static EventRegistration newPoster(Object tag) {
        return with(tag);
    }

    public static EventRegistration bind(Object tag) {
        return with(tag);
    }

    public static EventRegistration withTag(Object tag) {
        return with(tag);
    }

    public static EventRegistration subscribe(Object tag) {
        return with(tag);
    }

    public static EventRegistration obtainByTag(Object tag) {
        return with(tag);
    }

    /** Takes every subscriber and the request off {@code tag}. */
    public void unregister(Object tag) {
        // With the channel removed first, later dispatches for this tag find nothing until a new
        // channel is made.
        Channel c = channels.remove(tag);
        if (c != null) {
            c.subscribers.clear();
            if (c.processor != null) {
                c.processor.cancel();
            }
        }
    }

    public void unregister(Object tag, EventSubscriber subscriber) {
        Channel c = channels.get(tag);
        if (c != null) {
            c.subscribers.remove(subscriber);
        }
    }

    Channel channel(Object tag) {
        return channels.computeIfAbsent(tag, t -> new Channel());
    }

    boolean isProcessing(Object tag) {
        Channel c = channels.get(tag);
        return c != null && c.processing.get() > 0;
    }

    void unbind(EventRegistration registration) {
        Channel c = channels.get(registration.tag);
        if (c == null) {
            return;
        }
        c.subscribers.removeAll(registration.subscribers);
        RequestConfig<?> processor = registration.processor;
        // Only the registration's own request is cleared and cancelled, so one registration cannot
        // cancel a request that another set.
        if (processor != null && c.processor == processor) {
            c.processor = null;
            processor.cancel();
        }
        if (c.subscribers.isEmpty() && c.processor == null) {
            // The two-argument remove drops the entry only if it still maps to this channel,
            // leaving a newer channel in place.
            channels.remove(registration.tag, c);
        }
    }

    void dispatch(EventMessage message, Object tag) {
        Channel c = channels.get(tag);
        // With no channel nobody is listening, so the event is dropped without running any
        // request.
        if (c == null) {
            return;
        }
        // Read once, so the event runs the request that was current at dispatch even if that
        // request is replaced or cancelled meanwhile.
        RequestConfig<?> processor = c.processor;
        if (processor == null) {
            deliver(c, message);
            return;
        }
        // Incremented before scheduling and decremented on the main thread just before delivery,
        // so isProcessing stays true across the whole trip.
        c.processing.incrementAndGet();
        Schedulers.io().scheduleDirect(() -> {
            processor.execute(message);
            MAIN.post(() -> {
                c.processing.decrementAndGet();
                deliver(c, message);
            });
        });
    }

    private static void deliver(Channel c, EventMessage message) {
        // A direct delivery from a dispatch on a background thread is re-posted, so subscribers
        // always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> deliver(c, message));
            return;
        }
        for (EventSubscriber s : c.subscribers) {
            s.onEvent(message);
        }
    }
}
