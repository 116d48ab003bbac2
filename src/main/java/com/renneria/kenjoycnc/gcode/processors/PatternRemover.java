/*
 * Deletes all matches of one regex from a command; the result is always a single string, which is
 * empty when the whole command matched.
 */
package com.renneria.kenjoycnc.gcode.processors;

import com.renneria.kenjoycnc.gcode.GcodeState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PatternRemover implements ICommandProcessor {
    private final Pattern pattern;

    public PatternRemover(String pattern) {
        // Compiled once here and reused on every call to process.
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public List<String> process(String command, GcodeState state) {
        List<String> commands = new ArrayList<>();

        commands.add(pattern.matcher(command).replaceAll(""));

        return commands;
    }
}
