// Stands in for a GRBL 1.1 machine (the device the app drives): a small simulator fed with the
// bytes the app sends, answering on an OutputStream. Run alone it connects to the app's Wi-Fi
// port on 127.0.0.1: java com.renneria.kenjoycnc.stubs.GrblMachine <port>
package com.renneria.kenjoycnc.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acknowledges each line with ok (or error:n), keeps the machine position from G0/G1/G2/G3 end
 * points, G90/G91, G20/G21, the work offset from G92 and G10 L20, homes with $H, unlocks with $X,
 * jogs with $J= (a jog takes distance / feed to run, so ? sees it move), and takes the real-time
 * bytes ? ! ~ 0x18 and 0x85.
 */
public class GrblMachine {
    private static final Pattern WORD = Pattern.compile("([A-Z])([-+]?[0-9]*\\.?[0-9]*)");

    private final OutputStream out;
    private Closeable link;
    private final StringBuilder line = new StringBuilder();

    private String state = "Idle";
    private final double[] position = new double[3];
    private final double[] workOffset = new double[3];
    private boolean absolute = true;
    private boolean inches = false;
    private double feed;
    private double spindle;
    private boolean spindleOn;

    // the running jog: from start to target between jogStart and jogEnd (ms)
    private final double[] jogFrom = new double[3];
    private final double[] jogTarget = new double[3];
    private long jogStart;
    private long jogEnd;
    // lines taken during a feed hold run on resume
    private final List<String> heldLines = new ArrayList<>();
    private final List<String> receivedLines = new ArrayList<>();

    public GrblMachine(OutputStream out) {
        this.out = out;
    }

    public synchronized void feed(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            feed(data[i] & 0xFF);
        }
    }

    public synchronized void feed(int b) {
        updateJog();
        switch (b) {
            case '?':
                double[] work = new double[3];
                for (int i = 0; i < 3; i++) {
                    work[i] = position[i] - workOffset[i];
                }
                // Every report here carries WCO and the programmed feed; GRBL sends WCO only now
                // and then, and reports the real-time feed, which is 0 while idle.
                send(String.format(Locale.US, "<%s|MPos:%.3f,%.3f,%.3f|FS:%.0f,%.0f|WCO:%.3f,%.3f,%.3f>", state,
                        position[0], position[1], position[2], feed, spindleOn ? spindle : 0,
                        workOffset[0], workOffset[1], workOffset[2]));
                return;
            case '!':
                if (!state.equals("Alarm")) {
                    stopJog();
                    state = "Hold";
                }
                return;
            case '~':
                if (state.equals("Hold")) {
                    state = "Idle";
                    List<String> lines = new ArrayList<>(heldLines);
                    heldLines.clear();
                    for (String held : lines) {
                        execute(held);
                    }
                }
                return;
            case 0x85:
                if (state.equals("Jog")) {
                    stopJog();
                    state = "Idle";
                }
                return;
            case 0x18:
                // a reset while moving loses the position: alarm until $H or $X
                boolean moving = state.equals("Jog");
                stopJog();
                line.setLength(0);
                heldLines.clear();
                absolute = true;
                inches = false;
                spindleOn = false;
                state = moving ? "Alarm" : "Idle";
                if (moving) {
                    send("ALARM:3");
                }
                send("Grbl 1.1h ['$' for help]");
                if (moving) {
                    send("[MSG:'$H'|'$X' to unlock]");
                }
                return;
            case '\r':
            case '\n':
                String text = line.toString();
                line.setLength(0);
                send(process(text));
                return;
            default:
                line.append((char) b);
        }
    }

    public synchronized String getState() {
        updateJog();
        return state;
    }

    /** Machine position in mm. */
    public synchronized double[] getPosition() {
        updateJog();
        return position.clone();
    }

    /** The lines taken so far, as sent. */
    public synchronized List<String> getReceivedLines() {
        return new ArrayList<>(receivedLines);
    }

    /** Answers one line: ok or error:n. */
    private String process(String text) {
        receivedLines.add(text);
        String gcode = text.toUpperCase(Locale.US).replaceAll("\\(.*?\\)|;.*|\\s", "");
        if (gcode.startsWith("$")) {
            return system(gcode);
        }
        if (state.equals("Alarm") && !gcode.isEmpty()) {
            return "error:9";
        }
        if (state.equals("Hold")) {
            heldLines.add(gcode);
            return "ok";
        }
        if (state.equals("Jog")) {
            // the jog runs out before the next line moves
            jogEnd = 0;
            updateJog();
        }
        return execute(gcode);
    }

    private String system(String command) {
        // Homing here finishes at once with the machine position zeroed and no move, unlike GRBL,
        // which seeks the limit switches and answers error:5 when homing is not enabled.
        if (command.equals("$H")) {
            stopJog();
            position[0] = position[1] = position[2] = 0;
            state = "Idle";
        } else if (command.equals("$X")) {
            if (state.equals("Alarm")) {
                state = "Idle";
                send("[MSG:Caution: Unlocked]");
            }
        } else if (command.startsWith("$J=")) {
            return state.equals("Alarm") ? "error:9" : jog(command.substring(3));
        }
        // Every other $ line is only acknowledged here; GRBL answers $$ and $# with their reports
        // and gives error:3 for a command it does not know.
        return "ok";
    }

    /** Runs one G-code line; words of other letters are taken and ignored. */
    private String execute(String gcode) {
        Double[] axes = new Double[3];
        boolean offsetLine = false;
        Matcher matcher = WORD.matcher(gcode);
        while (matcher.find()) {
            char letter = matcher.group(1).charAt(0);
            double value;
            try {
                value = Double.parseDouble(matcher.group(2));
            } catch (NumberFormatException e) {
                return "error:2";
            }
            // Letters not handled here are dropped silently, where GRBL rejects unsupported
            // commands with error:20.
            switch (letter) {
                case 'G':
                    int g = (int) value;
                    if (g == 90) absolute = true;
                    else if (g == 91) absolute = false;
                    else if (g == 20) inches = true;
                    else if (g == 21) inches = false;
                    else if (g == 92 || g == 10) offsetLine = true;
                    break;
                case 'M':
                    if (value == 3 || value == 4) spindleOn = true;
                    else if (value == 5) spindleOn = false;
                    break;
                case 'F':
                    feed = value;
                    break;
                case 'S':
                    spindle = value;
                    break;
                case 'X':
                case 'Y':
                case 'Z':
                    axes[letter - 'X'] = value * (inches ? 25.4 : 1);
                    break;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (axes[i] == null) {
                continue;
            }
            if (offsetLine) {
                // G92 / G10 L20: the current position becomes the given work position
                workOffset[i] = position[i] - axes[i];
            } else {
                // G0/G1/G2/G3 and the modal motion: straight to the end point
                position[i] = absolute ? axes[i] + workOffset[i] : position[i] + axes[i];
            }
        }
        return "ok";
    }

    /** $J=G91 G21 X10 F1000: moves without touching the modal state, taking distance / feed. */
    private String jog(String words) {
        boolean savedAbsolute = absolute;
        boolean savedInches = inches;
        double savedFeed = feed;
        double[] start = position.clone();
        String result = words.contains("F") ? execute(words) : "error:22";
        double jogFeed = feed;
        absolute = savedAbsolute;
        inches = savedInches;
        feed = savedFeed;
        if (!result.equals("ok")) {
            return result;
        }
        double distance = 0;
        for (int i = 0; i < 3; i++) {
            jogTarget[i] = position[i];
            jogFrom[i] = start[i];
            position[i] = start[i];
            distance += (jogTarget[i] - start[i]) * (jogTarget[i] - start[i]);
        }
        jogStart = System.currentTimeMillis();
        jogEnd = jogStart + (long) (Math.sqrt(distance) / jogFeed * 60000);
        state = "Jog";
        return "ok";
    }

    /** Moves the running jog to where it is by now, ending it when its time is up. */
    private void updateJog() {
        if (!state.equals("Jog")) {
            return;
        }
        long now = System.currentTimeMillis();
        // The jog advances at constant speed with no acceleration, unlike GRBL's planner.
        double done = now >= jogEnd ? 1 : (now - jogStart) / (double) (jogEnd - jogStart);
        for (int i = 0; i < 3; i++) {
            position[i] = jogFrom[i] + (jogTarget[i] - jogFrom[i]) * done;
        }
        if (done >= 1) {
            state = "Idle";
        }
    }

    private void stopJog() {
        updateJog();
        jogEnd = 0;
    }

    private void send(String text) {
        try {
            out.write((text + "\r\n").getBytes("US-ASCII"));
            out.flush();
        } catch (IOException e) {
            // the app went away; the pump notices on its next read
        }
    }

    /** Closes the link to the app, as a machine that is switched off. */
    public void close() {
        try {
            if (link != null) {
                link.close();
            }
            out.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Feeds what the app sends from in to a new machine answering on out, on a daemon thread;
     * link is closed by close().
     */
    public static GrblMachine serve(final InputStream in, OutputStream out, Closeable link) {
        final GrblMachine machine = new GrblMachine(out);
        machine.link = link != null ? link : in;
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    int length;
                    while ((length = in.read(buffer)) >= 0) {
                        machine.feed(buffer, 0, length);
                    }
                } catch (IOException ignored) {
                }
            }
        }, "GrblMachine");
        pump.setDaemon(true);
        pump.start();
        return machine;
    }

    /**
     * Connects as a TCP client to the app's WifiConnection on 127.0.0.1:port, trying for up to
     * 10 s while the app is not yet listening.
     */
    public static GrblMachine connectTcp(int port) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setTcpNoDelay(true);
                return serve(socket.getInputStream(), socket.getOutputStream(), socket);
            } catch (IOException e) {
                if (attempt >= 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        connectTcp(Integer.parseInt(args[0]));
        System.out.println("GRBL stand-in connected to 127.0.0.1:" + args[0]);
        // the pump is a daemon thread: stay alive until killed
        Thread.sleep(Long.MAX_VALUE);
    }
}
