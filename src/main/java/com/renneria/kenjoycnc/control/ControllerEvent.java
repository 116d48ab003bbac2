/*
 * Defines the string types the controller raises and an optional status. Only the two-argument
 * constructor fills the status, so it stays null for every other use.
 */
package com.renneria.kenjoycnc.control;

import com.renneria.kenjoycnc.events.Event;

/**
 * Events of the GRBL controller. STATUS_REPORT carries the parsed status.
 */
public class ControllerEvent extends Event {
    /**
     * Listeners compare types with ==, as WifiConnectionActivity does, so events must be built
     * from these constants.
     */
    public static final String CONNECTED = "controller.connected";
    public static final String STATE_CHANGED = "controller.state_changed";
    public static final String STATUS_REPORT = "controller.status_report";
    public static final String PROGRESS_RESET = "controller.progress_reset";

    public ControllerStatus status;

    public ControllerEvent(String type) {
        super(type);
    }

    public ControllerEvent(String type, ControllerStatus status) {
        super(type);
        this.status = status;
    }
}
