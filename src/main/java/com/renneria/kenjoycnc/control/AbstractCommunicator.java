/*
 * Maps each event type to its listeners and raises events synchronously. dispatchEvent calls every
 * listener of the event's type on the calling thread, in the order they were added. Subclasses
 * supply how incoming text is split and how each piece is handled.
 */
package com.renneria.kenjoycnc.control;

import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the messages a Connection splits out of the incoming bytes, and hands events to the
 * listeners of their type on the raising thread.
 */
public abstract class AbstractCommunicator {
    /**
     * The concurrent map and copy-on-write lists let listeners be added or removed from other
     * threads, even from inside onEvent, while a dispatch iterates its own snapshot.
     */
    private Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();

    /** A regular expression that ends one incoming message. */
    public abstract String getMessageSeparator();

    /** Called on the connection's dispatcher thread for each incoming message. */
    public abstract void handleMessage(String message);

    public void addListener(String type, IEventListener listener) {
        // A type's list is created with its first listener and kept even after it empties.
        List<IEventListener> list = listeners.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(type, list);
        }
        // A listener is held once per type, so a repeated add is ignored.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeListener(String type, IEventListener listener) {
        List<IEventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void dispatchEvent(Event event) {
        // An event whose type has no listeners is dropped.
        List<IEventListener> list = listeners.get(event.type);
        if (list != null) {
            for (IEventListener listener : list) {
                listener.onEvent(event);
            }
        }
    }
}
