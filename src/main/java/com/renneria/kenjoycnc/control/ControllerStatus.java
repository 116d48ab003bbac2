/*
 * Holds one status report as an unchanging value. The two positions are both null when the report
 * had neither MPos nor WPos. Otherwise both are set.
 */
package com.renneria.kenjoycnc.control;

import com.renneria.kenjoycnc.model.Position;

/**
 * One parsed GRBL status report: the state name (Idle, Run, Hold, Jog, Alarm...) and the machine
 * and work positions.
 */
public class ControllerStatus {
    private String stateString;
    private Position machineCoord;
    private Position workCoord;

    public ControllerStatus(String stateString, Position machineCoord, Position workCoord) {
        this.stateString = stateString;
        this.machineCoord = machineCoord;
        this.workCoord = workCoord;
    }

    public String getStateString() {
        return stateString;
    }

    public Position getMachineCoord() {
        return machineCoord;
    }

    public Position getWorkCoord() {
        return workCoord;
    }
}
