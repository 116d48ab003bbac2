/*
 * Base for byte-stream links that frames incoming text into messages and batches outgoing bytes.
 * Callers put bytes into sendBuffer and set flushPending. A writer task started by startWriter
 * copies the buffer out under its lock and hands it to the subclass's sendBytes. Subclasses pass
 * raw reads to receiveBytes, which splits them on the communicator's separator pattern and queues
 * each non-empty message. A dispatcher task, started on the first receive, takes the queued
 * messages and passes them to the communicator. setCommunicator must run before any bytes arrive,
 * since receiveBytes needs the compiled pattern.
 */
package com.renneria.kenjoycnc.connection;

import android.os.Process;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.control.AbstractCommunicator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Connection {

    protected boolean connected = false;
    /**
     * Guarded by sendBuffer's lock; requestFlush sets it and the writer clears it after each send
     * attempt.
     */
    private boolean flushPending = false;

    /**
     * Both buffers hold 512 bytes; a put() beyond that throws BufferOverflowException, except that
     * receiveBuffer grows to hold a kept tail together with a full read.
     */
    protected ByteBuffer receiveBuffer = ByteBuffer.allocate(512);
    protected ByteBuffer sendBuffer = ByteBuffer.allocate(512);
    private LinkedBlockingDeque<String> messageQueue = new LinkedBlockingDeque<String>();

    protected AbstractCommunicator communicator;
    private Pattern pattern;
    /**
     * Makes sure receiveBytes starts only one dispatcher task; the method is synchronized, so the
     * check and the set happen together.
     */
    private boolean receiving;

    /**
     * Appends the byte and marks a flush under one lock, so the writer cannot run between the two
     * steps.
     */
    public void writeByte(byte b) {
        synchronized (sendBuffer) {
            sendBuffer.put(b);
            requestFlush();
        }
    }

    public void setCommunicator(AbstractCommunicator communicator) {
        this.communicator = communicator;
        // The separator is compiled as a regex, so characters such as '.' or '|' in it keep their
        // regex meaning.
        this.pattern = Pattern.compile(communicator.getMessageSeparator());
    }

    public void writeString(String data) {
        synchronized (sendBuffer) {
            // Encodes with the platform default charset; the put throws if the bytes exceed the
            // space left in sendBuffer.
            sendBuffer.put(data.getBytes());
        }
        requestFlush();
    }

    protected abstract void sendBytes(byte[] bytes) throws IOException;
    public abstract boolean open() throws IOException;
    public abstract void close() throws IOException;

    protected synchronized void receiveBytes(byte[] bytes) {
        if (!receiving) {
            receiving = true;
            RenneriaCNCApp.executor.execute(dispatcherTask);
        }

        // When the new bytes don't fit, flip exposes the kept tail and a larger buffer holds tail
        // plus read. For example, a 10-byte tail and a 512-byte read give a 522-byte buffer,
        // filled exactly.
        if (receiveBuffer.remaining() < bytes.length) {
            receiveBuffer.flip();
            receiveBuffer = ByteBuffer.allocate(receiveBuffer.limit() + bytes.length).put(receiveBuffer);
        }
        receiveBuffer.put(bytes);
        // Takes everything buffered so far, the kept tail followed by the new bytes, as one array.
        bytes = new byte[receiveBuffer.position()];
        receiveBuffer.rewind();
        receiveBuffer.get(bytes);
        // clear() resets position to zero, so any tail written below starts the next round's data.
        receiveBuffer.clear();

        String data = new String(bytes);
        Matcher matcher = pattern.matcher(data);

        int pos = 0;
        // Each match ends a message. With separator "\n" and data "ok\n\nerr\npart", "ok" and
        // "err" are queued, the empty text between the two separators is skipped, and pos ends at
        // 8, leaving "part" as the tail.
        while (matcher.find()) {
            String message = data.substring(pos, matcher.start());
            if (message.length() > 0)
                messageQueue.add(message);
            pos = matcher.end();
        }

        // keep the incomplete tail for the next read
        if (pos < data.length()) {
            data = data.substring(pos);
            receiveBuffer.put(data.getBytes());
        }
    }

    public abstract boolean isConnected();

    public int getDelay() {
        return 123;
    }

    public void requestFlush() {
        synchronized (sendBuffer) {
            flushPending = true;
        }
    }

    protected void startWriter() {
        RenneriaCNCApp.executor.execute(writerTask);
    }

    private Runnable writerTask = new Runnable() {
        @Override
        public void run() {
            byte[] bytes;

            // Spins while connected, checking flushPending under the lock. sendBytes runs inside
            // the lock, so writeString and writeByte wait until a send finishes.
            while (connected) {
                synchronized (sendBuffer) {
                    if (flushPending) {
                        // position() is the count of bytes put since the last clear, e.g. 12 after
                        // writeString("G0 X10 Y20\r\n").
                        bytes = new byte[sendBuffer.position()];
                        sendBuffer.rewind();
                        sendBuffer.get(bytes);
                        sendBuffer.clear();

                        try {
                            // A failed send is printed, and its bytes are not resent because the
                            // buffer was already cleared.
                            sendBytes(bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        flushPending = false;
                    }
                }
            }
        }
    };

    private Runnable dispatcherTask = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            String data;

            while (connected) {
                try {
                    // take() blocks until a message is queued; messages reach the communicator in
                    // the order receiveBytes found them.
                    data = messageQueue.take();
                    communicator.handleMessage(data);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
