package com.landalin.xlib.eventbus;

/** Posts an event of one tag with the values set on it. */
public class EventPoster {

    final Object tag;
    private Object[] values = new Object[0];

    EventPoster(Object tag) {
        this.tag = tag;
    }

    public EventPoster setValues(Object... values) {
        this.values = values;
        return this;
    }

    public EventPoster setValue(Object value) {
        return setValues(value);
    }

    public EventPoster setArgs(Object... values) {
        return setValues(values);
    }

    public EventPoster setParams(Object... values) {
        return setValues(values);
    }

    /** Posts the values set so far and clears them. */
    public void post() {
        Object[] posted = values;
        values = new Object[0];
        EventBus.getDefault().dispatch(new EventMessage(tag, posted), tag);
    }

    public void send() {
        post();
    }
}
