/*
 * Hands each command to GcodePreprocessorUtils.truncateDecimals with the configured place count
 * and returns the result as a one-element list.
 */
package com.renneria.kenjoycnc.gcode.processors;

import com.renneria.kenjoycnc.gcode.GcodeState;
import com.renneria.kenjoycnc.utils.GcodePreprocessorUtils;

import java.util.ArrayList;
import java.util.List;

public class DecimalProcessor implements ICommandProcessor {
    private final int decimalPlaces;

    public DecimalProcessor(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public List<String> process(String command, GcodeState state) {
        List<String> commands = new ArrayList<>();
        // A decimalPlaces of zero or less turns the step off and returns the command as given.
        commands.add(decimalPlaces > 0 ? GcodePreprocessorUtils.truncateDecimals(
                decimalPlaces, command) : command);
        return commands;
    }
}
