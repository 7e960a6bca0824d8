package com.landalin.xlib.eventbus;

/** Receives the events of the tags it is subscribed to, on the main thread. */
public interface EventSubscriber {

    void onEvent(EventMessage message);
}
