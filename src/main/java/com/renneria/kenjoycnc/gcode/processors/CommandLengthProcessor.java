/*
 * Rejects a command longer than a fixed character limit by throwing GcodeParserException, and
 * otherwise passes it on unchanged as a one-element list.
 */
package com.renneria.kenjoycnc.gcode.processors;

import com.renneria.kenjoycnc.gcode.GcodeState;
import com.renneria.kenjoycnc.utils.GcodeParserException;

import java.util.ArrayList;
import java.util.List;

public class CommandLengthProcessor implements ICommandProcessor {

    private final int maxLength;

    public CommandLengthProcessor(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public List<String> process(String command, GcodeState state) throws GcodeParserException {
        // The limit is inclusive: with maxLength 50, a 50-character command passes and a
        // 51-character one throws.
        if (command.length() > maxLength) {
            throw new GcodeParserException("Command '" + command + "' is longer than " + maxLength
                                           + " characters.");
        }

        List<String> commands = new ArrayList<>();
        commands.add(command);
        return commands;
    }
}
