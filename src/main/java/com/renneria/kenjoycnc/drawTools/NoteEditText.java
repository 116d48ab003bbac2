/*
 * An AppCompatEditText that adds no behaviour of its own; its only constructor lets layouts
 * inflate it with their XML attributes.
 */
package com.renneria.kenjoycnc.drawTools;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The note's text field in note_layout; NoteFragment reads and sets its text.
 */
public class NoteEditText extends AppCompatEditText {
    public NoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
