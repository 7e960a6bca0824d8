package com.landalin.xlib.eventbus;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.landalin.xlib.http.request.RequestConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A handle on one tag: posts its events, gives it the request its events run, subscribes to it,
 * and, once bound to a lifecycle, takes its subscribers and request off again on destroy.
 */
public class EventRegistration extends EventPoster {

    final List<EventSubscriber> subscribers = new ArrayList<>();
    RequestConfig<?> processor;

    EventRegistration(Object tag) {
        super(tag);
    }

    /** Each event of this tag then runs {@code config}'s request before it is delivered. */
    public EventRegistration setProcessor(RequestConfig<?> config) {
        processor = config;
        EventBus.getDefault().channel(tag).processor = config;
        return this;
    }

    /** Typed {@code <Object>} so that Kotlin infers a RequestConfig built here from a Type. */
    public EventRegistration setRequest(RequestConfig<Object> config) {
        return setProcessor(config);
    }

    public EventRegistration addProcessor(RequestConfig<?> config) {
        return setProcessor(config);
    }

    public EventRegistration setRequestConfig(RequestConfig<?> config) {
        return setProcessor(config);
    }

    public EventRegistration subscribe(EventSubscriber subscriber) {
        subscribers.add(subscriber);
        List<EventSubscriber> all = EventBus.getDefault().channel(tag).subscribers;
        if (!all.contains(subscriber)) {
            all.add(subscriber);
        }
        return this;
    }

    public EventRegistration register(EventSubscriber subscriber) {
        return subscribe(subscriber);
    }

    public EventRegistration setSubscriber(EventSubscriber subscriber) {
        return subscribe(subscriber);
    }

    public EventRegistration bindSubscriber(EventSubscriber subscriber) {
        return subscribe(subscriber);
    }

    public EventRegistration bindLifecycle(LifecycleOwner owner) {
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                EventBus.getDefault().unbind(this);
            }
        });
        return this;
    }

    public EventRegistration bind(LifecycleOwner owner) {
        return bindLifecycle(owner);
    }

    /** True while a request of this tag runs. */
    public boolean isProcessing() {
        return EventBus.getDefault().isProcessing(tag);
    }

    public boolean isLoading() {
        return isProcessing();
    }
}
