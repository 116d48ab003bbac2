/*
 * Turns G-code lines into moves in two passes that share one GcodeState. preprocessCommand passes
 * a line through the ICommandProcessors in turn, and each may read the state and may split or drop
 * the line. addCommand then reads the letter words of a line, updates the modal state from its G
 * words and turns its axis words into at most one PointSegment. The state lasts across calls, so
 * lines must arrive in program order and reset must be called before a new program. Relative moves
 * build on the point the previous command left.
 */
package com.renneria.kenjoycnc.gcode;

import com.renneria.kenjoycnc.gcode.processors.ICommandProcessor;
import com.renneria.kenjoycnc.math.Vector3;
import com.renneria.kenjoycnc.utils.GcodeParserException;
import com.renneria.kenjoycnc.utils.GcodePreprocessorUtils;
import com.renneria.kenjoycnc.virtual.model.PointSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs lines through the command processors, and follows the program's modal state to turn each
 * command into the moves it makes.
 */
public class GcodeParser {
    /**
     * Used to convert the current point when G20 or G21 switches units.
     */
    private static final float MM_PER_INCH = 25.4f;
    /** A letter and its number, such as "X-1.5" or "g 01". */
    private static final Pattern WORD = Pattern.compile(
            "([A-Za-z])\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");

    private final List<ICommandProcessor> processors = new ArrayList<ICommandProcessor>();
    /**
     * Passed to every processor and changed by addCommand, so preprocessing sees the state left by
     * the last command added.
     */
    private final GcodeState state = new GcodeState();

    public void addProcessor(ICommandProcessor processor) {
        processors.add(processor);
    }

    public void clearProcessors() {
        processors.clear();
    }

    /** Forgets the program state: back to the origin, G0 G17 G21 G90. */
    public void reset() {
        state.reset();
    }

    /**
     * Runs the processors in the order they were added, each over every command the one before
     * gave. Blank results are left out, so a line with nothing to send gives an empty list.
     */
    public List<String> preprocessCommand(String command) throws GcodeParserException {
        // Each processor's output feeds the next: if the first splits a line in two and the second
        // splits each of those in two, four lines remain.
        List<String> commands = new ArrayList<String>();
        commands.add(command);
        for (ICommandProcessor processor : processors) {
            List<String> next = new ArrayList<String>();
            for (String c : commands) {
                next.addAll(processor.process(c, state));
            }
            commands = next;
        }
        List<String> result = new ArrayList<String>();
        for (String c : commands) {
            // Lines that are empty or only whitespace are dropped.
            if (!c.trim().isEmpty()) {
                result.add(c);
            }
        }
        return result;
    }

    /** Like addCommand(command, line) with the number after the last command's. */
    public List<PointSegment> addCommand(String command) {
        // After a command numbered 7 the next gets 8; after reset the first gets 1.
        return addCommand(command, state.commandNumber + 1);
    }

    /**
     * Applies one command to the state and returns the moves it makes: none, or one point for a
     * G0/G1 line or a G2/G3 arc. An arc without I/J/K or R is taken as a line.
     */
    public List<PointSegment> addCommand(String command, int line) {
        // Stored even when the command makes no move, so the next unnumbered call continues from
        // this number.
        state.commandNumber = line;
        List<PointSegment> results = new ArrayList<PointSegment>();

        // Null marks a word that is absent, which differs from a word with value 0.
        Float[] axes = new Float[3];
        Float[] offsets = new Float[3];
        Float radius = null;
        boolean setPosition = false;
        boolean noMotion = false;

        // Text matched by COMMENT is removed before scanning, so letters inside it are never read
        // as words.
        Matcher matcher = WORD.matcher(GcodePreprocessorUtils.COMMENT.matcher(command).replaceAll(""));
        while (matcher.find()) {
            char letter = Character.toUpperCase(matcher.group(1).charAt(0));
            float value = Float.parseFloat(matcher.group(2));
            switch (letter) {
                case 'G':
                    // Tenths make sub-codes integers: G1 gives 10 and G92.1 gives 921. Rounding
                    // absorbs float error such as 92.1f times 10 landing just below 921.
                    int code = Math.round(value * 10);
                    if (code == 920) {
                        setPosition = true;
                    } else if (code == 40 || code == 100 || code == 280 || code == 281
                            || code == 300 || code == 301 || code == 921) {
                        noMotion = true;
                    } else {
                        // Any other G code changes modal state, and codes applyGcode does not know
                        // are ignored.
                        applyGcode(code);
                    }
                    break;
                case 'X':
                    axes[0] = value;
                    break;
                case 'Y':
                    axes[1] = value;
                    break;
                case 'Z':
                    axes[2] = value;
                    break;
                case 'I':
                    offsets[0] = value;
                    break;
                case 'J':
                    offsets[1] = value;
                    break;
                case 'K':
                    offsets[2] = value;
                    break;
                case 'R':
                    radius = value;
                    break;
                // Other letters, such as F, S, M or N, do not change the state.
                default:
            }
        }

        // With no axis word there is no move, though G words above have already changed the state,
        // e.g. "G91" alone switches to relative mode.
        if (axes[0] == null && axes[1] == null && axes[2] == null) {
            return results;
        }
        // Copied because currentPoint is changed in place below.
        Vector3 start = new Vector3().set(state.currentPoint);
        if (setPosition) {
            // G92 names the current position without moving
            state.currentPoint.set(axes[0] != null ? axes[0] : start.x,
                    axes[1] != null ? axes[1] : start.y, axes[2] != null ? axes[2] : start.z);
            return results;
        }
        // motionMode is -1 after G80, so axis words move nothing until a G0 to G3 word.
        if (noMotion || state.motionMode < 0) {
            return results;
        }

        // An absent axis keeps its value; in G91 at X10, a word X5 gives 15.
        Vector3 end = new Vector3(target(axes[0], start.x), target(axes[1], start.y),
                target(axes[2], start.z));
        PointSegment segment = new PointSegment(end, line);
        segment.setIsMetric(state.isMetric);
        segment.setIsFastTraverse(state.motionMode == 0);
        // A Z move only when X and Y stay put and Z changes.
        segment.setIsZMovement(start.x == end.x && start.y == end.y && start.z != end.z);

        // Modes 2 and 3 are arcs, and motionMode 2 (G2) is clockwise.
        if (state.motionMode >= 2) {
            boolean clockwise = state.motionMode == 2;
            PlaneFormatter plane = new PlaneFormatter(state.plane);
            Vector3 center = null;
            if (radius != null) {
                // R is used whenever it is given, even alongside I, J or K.
                center = centerFromRadius(start, end, radius, clockwise, plane);
            } else if (offsets[0] != null || offsets[1] != null || offsets[2] != null) {
                // I, J and K are offsets from the start point in both G90 and G91, and a missing
                // one counts as 0: start (10, 0, 0) with I-5 gives center (5, 0, 0).
                center = new Vector3(start.x + orZero(offsets[0]), start.y + orZero(offsets[1]),
                        start.z + orZero(offsets[2]));
            }
            if (center != null) {
                // Radius is the size of R, or else the in-plane distance from start to center, 5
                // in the example above.
                double r = radius != null ? Math.abs(radius) : Math.hypot(
                        plane.axis0(start) - plane.axis0(center),
                        plane.axis1(start) - plane.axis1(center));
                // Moves the center's linear axis to the start's, so the center lies in the arc
                // plane at the start height.
                plane.set(center, plane.axis0(center), plane.axis1(center), plane.linear(start));
                // With no center found, the segment stays a straight line.
                segment.setArc(center, r, clockwise, state.plane);
            }
        }

        // Advanced only after the segment is built from the old start.
        state.currentPoint.set(end);
        results.add(segment);
        return results;
    }

    private void applyGcode(int code) {
        switch (code) {
            case 0:
            case 10:
            case 20:
            case 30:
                // Maps 0, 10, 20 and 30 to motion modes 0 to 3.
                state.motionMode = code / 10;
                break;
            case 800:
                state.motionMode = -1;
                break;
            case 170:
                state.plane = PlaneFormatter.Plane.XY;
                break;
            case 180:
                state.plane = PlaneFormatter.Plane.ZX;
                break;
            case 190:
                state.plane = PlaneFormatter.Plane.YZ;
                break;
            case 200:
                setMetric(false);
                break;
            case 210:
                setMetric(true);
                break;
            case 900:
                state.inAbsoluteMode = true;
                break;
            case 910:
                state.inAbsoluteMode = false;
                break;
            default:
        }
    }

    /** Keeps the current point where it is when the units change. */
    private void setMetric(boolean metric) {
        if (metric != state.isMetric) {
            // Inches to millimetres multiplies: X1 in G20 becomes X25.4 after G21.
            float factor = metric ? MM_PER_INCH : 1 / MM_PER_INCH;
            Vector3 p = state.currentPoint;
            p.set(p.x * factor, p.y * factor, p.z * factor);
            state.isMetric = metric;
        }
    }

    private float target(Float value, float current) {
        if (value == null) {
            return current;
        }
        // In relative mode the word is added to the current value.
        return state.inAbsoluteMode ? value : current + value;
    }

    private static float orZero(Float value) {
        return value != null ? value : 0;
    }

    /**
     * The center of an arc given by R: on the left of the chord for a counter-clockwise arc, on
     * the right for a clockwise one, and the other side when R is negative (more than half a
     * turn). An R shorter than half the chord puts the center on the chord.
     */
    private static Vector3 centerFromRadius(Vector3 start, Vector3 end, float radius,
                                            boolean clockwise, PlaneFormatter plane) {
        // Works in plane coordinates, so one formula serves all three planes.
        double x0 = plane.axis0(start);
        double y0 = plane.axis1(start);
        double dx = plane.axis0(end) - x0;
        double dy = plane.axis1(end) - y0;
        double chord = Math.hypot(dx, dy);
        // Distance from the chord midpoint to the center; clamped to 0 so an R below half the
        // chord gives no NaN.
        double h = Math.sqrt(Math.max(0, radius * radius - chord * chord / 4));
        double side = clockwise ? -1 : 1;
        if (radius < 0) {
            side = -side;
        }
        // The center is offset from the midpoint along the chord's left normal (-dy, dx), scaled
        // to length h. Example: start (0, 0), end (10, 0), R 13 counter-clockwise gives h 12,
        // scale 1.2 and center (5, 12); clockwise gives (5, -12). A zero chord gives the start
        // point.
        double scale = chord > 0 ? side * h / chord : 0;
        // Writes a new Vector3 with the start's linear axis.
        return plane.set(new Vector3(), (float) (x0 + dx / 2 - dy * scale),
                (float) (y0 + dy / 2 + dx * scale), plane.linear(start));
    }
}
