/*
 * Pairs a command string with a stream number that starts unset.
 */
package com.renneria.kenjoycnc.gcode;

/**
 * One line of G-code to send, with its number in the stream.
 */
public class GcodeCommand {
    private final String command;
    /**
     * Overwritten by setCommandNumber; -1 means not yet numbered.
     */
    private int commandNumber = -1;

    public GcodeCommand(String command) {
        this.command = command;
    }

    public String getCommandString() {
        return command;
    }

    /** -1 until a number is set. */
    public int getCommandNumber() {
        return commandNumber;
    }

    public void setCommandNumber(int commandNumber) {
        this.commandNumber = commandNumber;
    }
}
