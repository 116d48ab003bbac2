package com.renneria.kenjoycnc.gcode.stream;

import com.renneria.kenjoycnc.gcode.GcodeCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Takes lines from a MobileGcodeStreamWriter and hands them to read() through a blocking queue.
 */
public class MobileGcodeStreamReader extends GcodeStreamReader
        implements MobileGcodeStreamWriter.Listener {

    private int readCount;
    private boolean finished;
    private LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<String>();
    private List<String> pending = new ArrayList<String>();
    private int batchSize;

    public MobileGcodeStreamReader() {
        this(100);
    }

    public MobileGcodeStreamReader(int batchSize) {
        // The total is unknown until onCountKnown, so remaining starts at Integer.MAX_VALUE and
        // hasRemaining stays true until then.
        totalCount = Integer.MAX_VALUE;
        remaining = totalCount;
        this.batchSize = batchSize;
    }

    @Override
    public GcodeCommand read() {
        GcodeCommand command = null;

        try {
            // Blocks until a batch is queued. On interrupt null comes back and nothing counts as read.
            command = new GcodeCommand(queue.take());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }

        // Locked with onCountKnown so the count known from the writer's thread is never off by one
        synchronized (this) {
            readCount++;
            if (finished) {
                remaining = totalCount - readCount;
            }
        }

        return command;
    }

    @Override
    public synchronized void onCountKnown(int count) {
        finished = true;
        this.totalCount = count;
        // Lines already read count too, or a reader that has taken every line waits forever
        remaining = totalCount - readCount;
        // Flushes the last partial batch, which may hold fewer than batchSize lines.
        if (!pending.isEmpty()) {
            queue.addAll(pending);
            pending.clear();
        }
    }

    @Override
    public void onLine(String line) {
        pending.add(line);
        // Lines reach the queue only in full batches, so the last few stay invisible to read()
        // until the count is known.
        if (pending.size() >= batchSize) {
            queue.addAll(pending);
            pending.clear();
        }
    }

    @Override
    public void close() {

    }
}
