package com.renneria.kenjoycnc.gcode.processors;

import com.renneria.kenjoycnc.gcode.GcodeState;
import com.renneria.kenjoycnc.utils.GcodeParserException;

import java.util.List;

/**
 * Each call handles one line and may rewrite it, split it or reject it with GcodeParserException.
 * The result must be a list, never null.
 */
public interface ICommandProcessor {
    /**
     * Called when processing every line.
     * 
     * <p>
     * Should return a list of strings to pass on to parse. If nothing should be parsed, it should
     * return an empty list. If a single command was modified, it should return just that single
     * modified command in a list.
     * </p>
     */
    List<String> process(String command, GcodeState state) throws GcodeParserException;
}
