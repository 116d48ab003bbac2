/*
 * Base for readers that hand out GcodeCommand objects and track how many lines remain out of a
 * total.
 */
package com.renneria.kenjoycnc.gcode.stream;

import com.renneria.kenjoycnc.gcode.GcodeCommand;

import java.io.Closeable;
import java.io.IOException;

public abstract class GcodeStreamReader extends GcodeStream implements Closeable {
    int totalCount;
    /**
     * Volatile, so hasRemaining called on another thread sees each update.
     */
    volatile int remaining;

    public abstract GcodeCommand read() throws IOException;

    public boolean hasRemaining() {
        return getRemaining() > 0;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getRemaining() {
        return remaining;
    }
}
