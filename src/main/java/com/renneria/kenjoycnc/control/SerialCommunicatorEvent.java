/*
 * Defines the CONNECTION_LOST type. GrblController raises it after closing a connection that
 * reported itself closed or went silent too long.
 */
package com.renneria.kenjoycnc.control;

import com.renneria.kenjoycnc.events.Event;

/**
 * Raised when the connection under the communicator goes away without being closed.
 */
public class SerialCommunicatorEvent extends Event {
    public static final String CONNECTION_LOST = "communicator.connection_lost";

    public SerialCommunicatorEvent(String type) {
        super(type);
    }
}
