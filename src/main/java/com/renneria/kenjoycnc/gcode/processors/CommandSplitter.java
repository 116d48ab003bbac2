package com.renneria.kenjoycnc.gcode.processors;

import com.renneria.kenjoycnc.gcode.GcodeState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandSplitter implements ICommandProcessor {

    // Each match ends right before the next G, M or T word (or at the end of the line);
    // text before the first such word stays with that word.
    Pattern pattern = Pattern.compile("(.*?)([GgMmTt].*?)(?=[GgMmTt]|$)");

    @Override
    public List<String> process(String command, GcodeState state) {
        List<String> commands = new ArrayList<>();

        Matcher matcher = pattern.matcher(command);
        while (matcher.find()) {
            // group(0) includes the text before the G, M or T word, so trim drops the spaces
            // between words. For example, "G0 X1 M3" gives "G0 X1" and "M3".
            commands.add(matcher.group(0).trim());
        }

        // A line with no G, M or T word gives no match. It is passed on whole so it is not lost.
        if (commands.isEmpty()) {
            commands.add(command);
        }

        return commands;
    }
}
