package com.landalin.xlib.eventbus;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One posted event: its tag, the values it was posted with, and the values its request added
 * ("processed" values: the parsed reply and the raw JSON object), with the outcome.
 * Lookups by type take the first value that is an instance of the type, or null.
 */
public class EventMessage {

    private final Object tag;
    private final List<Object> values;
    private final List<Object> processedValues = new ArrayList<>();
    private volatile boolean success = true;
    private volatile Exception exception;

    public EventMessage(Object tag, Object[] values) {
        this.tag = tag;
        this.values = new ArrayList<>(Arrays.asList(values));
    }

    public boolean isTag(Object tag) {
        return this.tag.equals(tag);
    }

    public boolean hasTag(Object tag) {
        return isTag(tag);
    }

    public boolean isEvent(Object tag) {
        return isTag(tag);
    }

    public boolean matches(Object tag) {
        return isTag(tag);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(int index) {
        return index < values.size() ? (T) values.get(index) : null;
    }

    public Object getArg(int index) {
        return getValue(index);
    }

    public Object getParam(int index) {
        return getValue(index);
    }

    /** The first posted value of {@code type}, else the first processed one. */
    public <T> T findValue(Class<T> type) {
        T value = find(values, type);
        return value != null ? value : find(processedValues, type);
    }

    public <T> T getValue(Class<T> type) {
        return findValue(type);
    }

    public <T> T getParam(Class<T> type) {
        return findValue(type);
    }

    public <T> T getTypedValue(Class<T> type) {
        return findValue(type);
    }

    public <T> T getValueOrDefault(Class<T> type, T defaultValue) {
        T value = findValue(type);
        return value != null ? value : defaultValue;
    }

    /** The first processed value of {@code type}, else the first posted one. */
    public <T> T getResult(Class<T> type) {
        T value = find(processedValues, type);
        return value != null ? value : find(values, type);
    }

    public <T> T getData(Class<T> type) {
        return getResult(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getTypedResult(Type type) {
        return (T) getResult(TypeToken.get(type).getRawType());
    }

    public <T> T findProcessedValue(Type type) {
        return getTypedResult(type);
    }

    public void addProcessedValue(Object value) {
        processedValues.add(value);
    }

    public boolean hasProcessedValue() {
        return !processedValues.isEmpty();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    private static <T> T find(List<Object> list, Class<T> type) {
        for (Object o : list) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }
}
