/*
 * Keeps a queue of lines waiting to be sent and a queue of lines already inside GRBL, counting the
 * characters the latter hold. Each ok or error frees the oldest line and lets more go out. A poll
 * task on the shared executor writes '?' every 200 ms and drops the connection after 4 s of
 * silence. A stream task feeds a queued reader's lines, one at a time, into the waiting queue. The
 * queues, counters and stream flags are guarded by this object's monitor, whose notifyAll wakes
 * the stream task after sends, acknowledgements and cancels. connect must precede any send.
 */
package com.renneria.kenjoycnc.control;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.connection.Connection;
import com.renneria.kenjoycnc.gcode.GcodeCommand;
import com.renneria.kenjoycnc.gcode.stream.GcodeStreamReader;
import com.renneria.kenjoycnc.model.Message;
import com.renneria.kenjoycnc.model.Position;
import com.renneria.kenjoycnc.model.UnitUtils;
import com.renneria.kenjoycnc.services.GrblServiceEvent;
import com.renneria.kenjoycnc.utils.CommUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Talks GRBL over one Connection: sends lines with GRBL's 128-byte character counting, sends the
 * real-time bytes, asks for status with '?' while connected and parses the reports.
 */
public class GrblController extends AbstractCommunicator {
    private static final int GRBL_BUFFER_SIZE = 128;
    private static final int STATUS_POLL_INTERVAL = 200;
    /** No answer for this long means the machine is gone. */
    private static final int ANSWER_TIMEOUT = 4000;
    /**
     * Group 1 is the kind and groups 2 to 4 are X, Y and Z. Only three axes are read, and numbers
     * in exponent form do not match.
     */
    private static final Pattern AXES_PATTERN = Pattern.compile("(MPos|WPos|WCO):(-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+)");

    /**
     * Written by connect and disconnect on the callers' threads, and read by the poll task and
     * sendPending.
     */
    private volatile Connection connection;
    /**
     * Set by connect and by every incoming message. The poll task compares its age with
     * ANSWER_TIMEOUT.
     */
    private volatile long lastAnswerTime;

    /** Lines in GRBL's receive buffer, oldest first; each ok or error frees the first. */
    private LinkedList<GcodeCommand> activeCommands = new LinkedList<>();
    /**
     * Characters held by activeCommands, each line counted with its newline. Kept in step with
     * that list under the lock.
     */
    private int bufferedChars;
    /** Lines waiting for room in GRBL's buffer. */
    private LinkedList<GcodeCommand> pendingCommands = new LinkedList<>();

    private volatile GcodeStreamReader streamReader;
    private volatile boolean streaming;
    private Thread streamThread;
    /**
     * True only while the stream thread is blocked in reader.read(), so the poll task interrupts
     * nothing else.
     */
    private boolean readingStream;
    /**
     * Counts acknowledged stream lines plus skipped blank ones, and only lines with a number of 0
     * or more.
     */
    private int completedCount;

    /**
     * Starts empty, so the first report with a non-empty state raises STATE_CHANGED.
     */
    private String state = "";
    /**
     * Last WCO seen. Until one arrives it is zero, so derived machine and work positions are
     * equal.
     */
    private double[] workOffset = new double[3];
    /**
     * US symbols keep '.' as the decimal separator in G-code on any device locale. At most three
     * decimals are written, e.g. 2.5 as 2.5 and 0.12345 as 0.123.
     */
    private DecimalFormat numberFormat = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Runs while the connection is the controller's: asks for status, and notices a connection
     * that closed or stopped answering.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the connection it started with is replaced or cleared, so each
            // connect gets its own poll task.
            Connection c = connection;
            while (c != null && c == connection) {
                if (!c.isConnected() || System.currentTimeMillis() - lastAnswerTime > ANSWER_TIMEOUT) {
                    // connectionLost checks again that c is still current before acting.
                    connectionLost(c);
                    return;
                }
                // '?' is GRBL's real-time status query. It bypasses the line buffer, so it is not
                // counted.
                c.writeByte((byte) '?');
                // Read once, because cancelSend may set the field to null meanwhile.
                GcodeStreamReader reader = streamReader;
                synchronized (GrblController.this) {
                    // the reader's read() waits for a line that never comes once all were read
                    if (readingStream && reader != null && !reader.hasRemaining()) {
                        streamThread.interrupt();
                    }
                }
                try {
                    Thread.sleep(STATUS_POLL_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt ends polling.
                    return;
                }
            }
        }
    };

    /**
     * Feeds the queued stream reader's lines to GRBL one at a time, then waits for the last ok.
     */
    private Runnable streamTask = new Runnable() {
        @Override
        public void run() {
            // Keeps its own reader. A cancel or a new queueStream changes streamReader, and every
            // loop check stops once the two differ.
            GcodeStreamReader reader = streamReader;
            // Counts every line read, blank or not, for the final wait on completedCount.
            int number = 0;
            synchronized (GrblController.this) {
                // Published under the lock so cancelSend and the poll task can interrupt this
                // thread.
                streamThread = Thread.currentThread();
            }
            try {
                while (streaming && reader == streamReader) {
                    synchronized (GrblController.this) {
                        if (!reader.hasRemaining()) {
                            break;
                        }
                        // Set before the blocking read so the poll task can interrupt it once the
                        // reader has nothing left.
                        readingStream = true;
                    }
                    // The read runs outside the lock, so acknowledgements and cancels go on while
                    // it blocks.
                    GcodeCommand command = reader.read();
                    synchronized (GrblController.this) {
                        readingStream = false;
                        // Clears an interrupt the poll task may have sent after read returned, so
                        // the waits below are not cut short.
                        Thread.interrupted();
                        // A null from read is skipped, and the loop checks hasRemaining again.
                        if (command == null) {
                            continue;
                        }
                        command.setCommandNumber(number++);
                        // Blank lines are counted as done without being sent, so completedCount
                        // can still reach number.
                        if (command.getCommandString().trim().isEmpty()) {
                            completedCount++;
                            continue;
                        }
                        // Waits until the previous line has left pendingCommands. This keeps at
                        // most one stream line waiting for room, and manual commands can go
                        // between stream lines.
                        while (streaming && reader == streamReader && !pendingCommands.isEmpty()) {
                            GrblController.this.wait();
                        }
                        if (!streaming || reader != streamReader) {
                            break;
                        }
                        pendingCommands.add(command);
                        sendPending();
                    }
                }
                synchronized (GrblController.this) {
                    // Waits for every line read to be counted. For example, 10 lines with 2 blank
                    // need 8 acknowledgements on top of the 2 already counted.
                    while (streaming && reader == streamReader && completedCount < number) {
                        GrblController.this.wait();
                    }
                }
            } catch (InterruptedException | IOException ignored) {
            }

            boolean finished;
            synchronized (GrblController.this) {
                readingStream = false;
                // Finished only if nothing cancelled or replaced the stream. A cancel has already
                // raised its own events in cancelSend.
                finished = streaming && reader == streamReader;
                if (finished) {
                    streaming = false;
                }
                // A newer stream task may already have published its own thread, which must not be
                // cleared.
                if (streamThread == Thread.currentThread()) {
                    streamThread = null;
                }
            }
            if (finished) {
                // Raised after the lock is released, so listeners run without holding it.
                dispatchEvent(new ControllerEvent(ControllerEvent.STATE_CHANGED));
            }
        }
    };

    @Override
    public String getMessageSeparator() {
        // Splits on both LF and CRLF line ends.
        return "\r?\n";
    }

    /**
     * Makes an opened connection the controller's and starts the status polling.
     */
    public void connect(Connection c) {
        // Any earlier connection is closed and all queues cleared first.
        disconnect();
        connection = c;
        // Starts the timeout now, giving the machine 4 s to send its first answer.
        lastAnswerTime = System.currentTimeMillis();
        RenneriaCNCApp.executor.execute(pollTask);
        dispatchEvent(new ControllerEvent(ControllerEvent.CONNECTED));
    }

    public void disconnect() {
        Connection c = connection;
        // Cleared before closing, so the poll task sees a changed connection and exits, and
        // connectionLost ignores this one.
        connection = null;
        clearQueues();
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void connectionLost(Connection c) {
        // A loss reported for a connection that was already replaced is dropped.
        if (c != connection) {
            return;
        }
        disconnect();
        dispatchEvent(new SerialCommunicatorEvent(SerialCommunicatorEvent.CONNECTION_LOST));
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getTotalCount() {
        GcodeStreamReader reader = streamReader;
        return reader == null ? 0 : reader.getTotalCount();
    }

    public GcodeCommand createCommand(String command) {
        return new GcodeCommand(command);
    }

    public void sendCommand(GcodeCommand command) {
        // Throws IllegalStateException before anything is queued when there is no connection.
        checkConnected();
        synchronized (this) {
            pendingCommands.add(command);
            sendPending();
        }
        log(2, "> " + command.getCommandString());
    }

    /**
     * Jogs by distance along each axis whose direction is not 0, e.g. $J=G91 G21 X-5 F1000.
     */
    public void jog(int dx, int dy, int dz, double distance, double feed, UnitUtils.Units units) {
        // G91 makes the distances relative, and G20 or G21 sets their unit.
        StringBuilder line = new StringBuilder("$J=G91 ");
        line.append(units == UnitUtils.Units.INCH ? "G20" : "G21");
        if (dx != 0) {
            // For example, dx -1 with distance 5 gives X-5. An axis with direction 0 is left out,
            // so all three at 0 send only the feed.
            line.append(" X").append(numberFormat.format(dx * distance));
        }
        if (dy != 0) {
            line.append(" Y").append(numberFormat.format(dy * distance));
        }
        if (dz != 0) {
            line.append(" Z").append(numberFormat.format(dz * distance));
        }
        line.append(" F").append(numberFormat.format(feed));
        sendCommand(createCommand(line.toString()));
    }

    public void stopJog() {
        // 0x85 is GRBL's real-time jog cancel, written straight to the connection, bypassing the
        // queues.
        sendRealtime(0x85);
    }

    public void home() {
        sendCommand(createCommand("$H"));
    }

    public void unlock() {
        sendCommand(createCommand("$X"));
    }

    public void setZero() {
        // L20 with P0 makes the current position zero of the active work coordinate system on X, Y
        // and Z.
        sendCommand(createCommand("G10 P0 L20 X0 Y0 Z0"));
    }

    public void returnToZero() {
        // A rapid move in absolute work coordinates to X0 Y0. Z is not moved.
        sendCommand(createCommand("G90 G0 X0 Y0"));
    }

    /** Soft reset: GRBL drops its buffer, so nothing sent before is acknowledged. */
    public void reset() {
        // 0x18 is GRBL's real-time soft reset.
        sendRealtime(0x18);
        clearQueues();
    }

    public void queueStream(GcodeStreamReader reader) {
        // Only stores the reader, and beginStreaming starts it. Queueing another reader while a
        // stream runs makes that task stop at its next check, without a STATE_CHANGED.
        streamReader = reader;
    }

    public void beginStreaming() {
        checkConnected();
        synchronized (this) {
            completedCount = 0;
            streaming = true;
        }
        dispatchEvent(new ControllerEvent(ControllerEvent.PROGRESS_RESET));
        dispatchEvent(new ControllerEvent(ControllerEvent.STATE_CHANGED));
        RenneriaCNCApp.executor.execute(streamTask);
    }

    /**
     * Stops the stream and drops the lines not yet sent; GRBL still runs what it holds.
     */
    public void cancelSend() {
        boolean wasStreaming;
        synchronized (this) {
            wasStreaming = streaming;
            // Clearing streamReader makes the stream task's reader check fail, so it stops even if
            // it misses the interrupt.
            streaming = false;
            streamReader = null;
            pendingCommands.clear();
            // lines still in GRBL's buffer no longer count for the stream
            for (GcodeCommand command : activeCommands) {
                command.setCommandNumber(-1);
            }
            if (streamThread != null) {
                // Breaks a blocking read or a wait in the stream task.
                streamThread.interrupt();
            }
            // Wakes the stream task's waits so it sees streaming is false.
            notifyAll();
        }
        dispatchEvent(new ControllerEvent(ControllerEvent.PROGRESS_RESET));
        if (wasStreaming) {
            dispatchEvent(new ControllerEvent(ControllerEvent.STATE_CHANGED));
        }
    }

    /**
     * cancelSend takes the lock itself and runs before this block.
     */
    private void clearQueues() {
        cancelSend();
        synchronized (this) {
            // Lines GRBL held are forgotten along with their character count.
            activeCommands.clear();
            bufferedChars = 0;
        }
    }

    private void checkConnected() {
        if (connection == null) {
            throw new IllegalStateException("Not connected");
        }
    }

    private void sendRealtime(int b) {
        checkConnected();
        // Real-time bytes are written directly and take no part in the character count.
        connection.writeByte((byte) b);
    }

    /** Sends waiting lines while they fit in GRBL's buffer. Called holding the lock. */
    private void sendPending() {
        // With no connection, lines stay pending.
        Connection c = connection;
        while (c != null && !pendingCommands.isEmpty()) {
            String line = pendingCommands.peek().getCommandString();
            // An empty buffer always takes the next line, so even a line longer than the buffer
            // goes out, on its own. Otherwise CommUtils.canFit decides against the 128 limit.
            if (!activeCommands.isEmpty() && !CommUtils.canFit(bufferedChars, line, GRBL_BUFFER_SIZE)) {
                break;
            }
            activeCommands.add(pendingCommands.poll());
            // Adds 1 for the newline written with the line, e.g. "G1 X10" adds 7.
            bufferedChars += line.length() + 1;
            c.writeString(line + "\n");
        }
        // Wakes the stream task waiting for pendingCommands to empty or for completedCount to
        // grow.
        notifyAll();
    }

    @Override
    public void handleMessage(String message) {
        // Any message counts as an answer for the timeout, status or not.
        lastAnswerTime = System.currentTimeMillis();
        message = message.trim();
        if (message.startsWith("<")) {
            parseStatus(message);

        } else if (message.equals("ok") || message.startsWith("error")) {
            GcodeCommand done;
            synchronized (this) {
                // GRBL answers lines in order, so each ok or error belongs to the oldest active
                // line.
                done = activeCommands.poll();
                if (done != null) {
                    bufferedChars -= done.getCommandString().length() + 1;
                    // Lines left over from a cancelled stream carry -1 and are not counted.
                    if (done.getCommandNumber() >= 0) {
                        completedCount++;
                    }
                }
                // The room just freed may let waiting lines go out.
                sendPending();
            }
            if (!message.equals("ok")) {
                // Errors are logged at level 3, with the failed line when there is one.
                log(3, done == null ? message : message + " (" + done.getCommandString() + ")");
            }

        } else {
            // the greeting follows a reset: GRBL's buffer is empty again
            if (message.startsWith("Grbl ")) {
                clearQueues();
            }
            log(2, message);
        }
    }

    /**
     * Reads GRBL 1.1 <Idle|MPos:1.000,2.000,0.000|FS:0,0|WCO:0.000,0.000,0.000> and GRBL 0.9
     * <Idle,MPos:...,WPos:...> reports. A missing position follows from the other and the last
     * work offset.
     */
    private void parseStatus(String report) {
        String body = report.replaceAll("[<>]", "");
        // Splitting on '|', ',' or ':' leaves the state name first in both formats. For example,
        // "Hold:0" gives Hold.
        String stateName = body.split("[|,:]")[0];
        double[] machine = null;
        double[] work = null;
        Matcher matcher = AXES_PATTERN.matcher(body);
        while (matcher.find()) {
            double[] values = {Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3)),
                    Double.parseDouble(matcher.group(4))};
            if (matcher.group(1).equals("MPos")) {
                machine = values;
            } else if (matcher.group(1).equals("WPos")) {
                work = values;
            } else {
                // The WCO is remembered for later reports that carry no WCO. Derivation runs after
                // the loop, so a WCO later in the same report still applies.
                workOffset = values;
            }
        }
        // For example, WPos 1,2,3 with WCO 10,0,0 gives MPos 11,2,3.
        if (machine == null && work != null) {
            machine = new double[]{work[0] + workOffset[0], work[1] + workOffset[1], work[2] + workOffset[2]};
        } else if (work == null && machine != null) {
            // For example, MPos 11,2,3 with WCO 10,0,0 gives WPos 1,2,3.
            work = new double[]{machine[0] - workOffset[0], machine[1] - workOffset[1], machine[2] - workOffset[2]};
        }
        ControllerStatus status = new ControllerStatus(stateName, toPosition(machine), toPosition(work));
        dispatchEvent(new ControllerEvent(ControllerEvent.STATUS_REPORT, status));
        // STATUS_REPORT goes out on every report, but STATE_CHANGED only when the name differs,
        // e.g. from Idle to Run.
        if (!stateName.equals(state)) {
            state = stateName;
            dispatchEvent(new ControllerEvent(ControllerEvent.STATE_CHANGED));
        }
    }

    private static Position toPosition(double[] v) {
        // GRBL reports millimetres unless $13=1
        return v == null ? null : new Position(v[0], v[1], v[2], UnitUtils.Units.MM);
    }

    private void log(int level, String text) {
        // Log lines go as MESSAGE events to this communicator's own listeners.
        dispatchEvent(new GrblServiceEvent(GrblServiceEvent.MESSAGE, Message.create(level, text)));
    }
}
