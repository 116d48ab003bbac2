/*
 * Holds the type string that listeners use to tell events apart.
 */
package com.renneria.kenjoycnc.events;

/**
 * Base of all events. The type is one of the String constants of the event classes, so it can be
 * compared with == as well as equals.
 */
public class Event {
    public String type;

    public Event(String type) {
        this.type = type;
    }
}
