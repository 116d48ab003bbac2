/*
 * Removes every match of the shared COMMENT regex by recompiling that pattern's source text.
 */
package com.renneria.kenjoycnc.gcode.processors;

import com.renneria.kenjoycnc.utils.GcodePreprocessorUtils;

public class CommentProcessor extends PatternRemover {
    public CommentProcessor() {
        super(GcodePreprocessorUtils.COMMENT.pattern());
    }
}
