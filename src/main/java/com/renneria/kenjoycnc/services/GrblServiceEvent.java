/*
 * Carries one of three event kinds named by the type strings; a listener reads message or progress
 * according to the type, and the field the constructor did not set keeps its default of null or 0.
 */
package com.renneria.kenjoycnc.services;

import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.model.Message;

/**
 * Events of CoreService: a log message, stream progress (0 to 1), or a connection that could not
 * be opened.
 */
public class GrblServiceEvent extends Event {
    public static final String MESSAGE = "service.message";
    public static final String PROGRESS = "service.progress";
    public static final String OPEN_FAILED = "service.open_failed";

    /**
     * Set only by the message constructor; null for the other kinds.
     */
    public Message message;
    public float progress;

    public GrblServiceEvent(String type) {
        super(type);
    }

    public GrblServiceEvent(String type, Message message) {
        super(type);
        this.message = message;
    }

    public GrblServiceEvent(String type, float progress) {
        super(type);
        this.progress = progress;
    }
}
