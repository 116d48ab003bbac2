/*
 * Forwards each written line to a Listener and reports the final count to it on close, so a
 * MobileGcodeStreamReader can consume lines while they are written.
 */
package com.renneria.kenjoycnc.gcode.stream;

public class MobileGcodeStreamWriter extends GcodeStreamWriter {
    private boolean closed;

    public interface Listener {
        void onCountKnown(int count);

        void onLine(String line);
    }

    private Listener listener;

    /**
     * The listener must be non-null, because writeLine and close call it without a check.
     */
    public MobileGcodeStreamWriter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void writeLine(String line) {
        super.writeLine(line);
        listener.onLine(line);
    }

    @Override
    public void close() {
        closed = true;
        listener.onCountKnown(count);
    }
}
