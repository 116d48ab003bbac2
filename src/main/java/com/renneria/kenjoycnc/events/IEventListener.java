/*
 * Callback that event sources call once for each dispatched event.
 */
package com.renneria.kenjoycnc.events;

/**
 * Receives events on the thread that raised them.
 */
public interface IEventListener {
    void onEvent(Event event);
}
