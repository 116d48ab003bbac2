/*
 * Turns G-code text into straight line segments for the 3D preview and keeps an axis-aligned
 * bounding box of the points they reach. Each line or command goes through a parser with three
 * processors, which yields point segments. appendSegments then joins each point segment to the
 * previous point, breaking arcs into chords. The segment list and bounds live on the instance, so
 * callers share them through the returned list and getters. The volatile stop flag lets another
 * thread end a parse early.
 */
package com.renneria.kenjoycnc.virtual;

import com.renneria.kenjoycnc.gcode.GcodeCommand;
import com.renneria.kenjoycnc.gcode.GcodeParser;
import com.renneria.kenjoycnc.gcode.PlaneFormatter;
import com.renneria.kenjoycnc.gcode.processors.CommandSplitter;
import com.renneria.kenjoycnc.gcode.processors.CommentProcessor;
import com.renneria.kenjoycnc.gcode.processors.WhitespaceProcessor;
import com.renneria.kenjoycnc.gcode.stream.GcodeStreamReader;
import com.renneria.kenjoycnc.math.Vector3;
import com.renneria.kenjoycnc.utils.GcodeParserException;
import com.renneria.kenjoycnc.utils.GcodePreprocessorUtils;
import com.renneria.kenjoycnc.virtual.model.LineSegment;
import com.renneria.kenjoycnc.virtual.model.PointSegment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GcodeViewParse {
    /**
     * Neither parse method resets the bounds, so on a reused instance they keep growing across
     * parses.
     */
    private final Vector3 minBound;
    private final Vector3 maxBound;
    boolean ready = true;
    private final List<LineSegment> segments;
    private final boolean strict;
    /**
     * volatile so a stop() called on another thread is seen by the parse loop on its next check.
     */
    private volatile boolean stopped;
    static boolean debugEnabled;
    public GcodeViewParse() {
        stopped = false;
        minBound = new Vector3();
        maxBound = new Vector3();
        segments = new ArrayList<LineSegment>();
        strict = true;
    }

    /**
     * Each parse builds its own parser and processor chain.
     */
    private static GcodeParser createParser(float arcPrecision) {
        GcodeParser parser = new GcodeParser();
        parser.addProcessor(new WhitespaceProcessor());
        parser.addProcessor(new CommentProcessor());
        parser.addProcessor(new CommandSplitter());

        return parser;
    }

    /**
     * Returns the live field, so a later parse on this instance changes the vector the caller
     * holds.
     */
    public Vector3 getMinBound() {
        return minBound;
    }

    public Vector3 getMaxBound() {
        return maxBound;
    }

    /**
     * Turns one point segment into line segments ending at its point, adds them to result and
     * moves lineStart to that point. lineStart and tmp are scratch vectors owned by the caller and
     * updated on every call. Only end points feed the bounds, so the very first start point is
     * counted only if some segment also ends there.
     */
    private List<LineSegment> appendSegments(Vector3 lineStart, Vector3 tmp, PointSegment state, float arcPrecision, List<LineSegment> result) {
        state.prepare();
        // Update current point
        tmp.set(state.point());
        if (lineStart != null) {
            if (state.isArc()) {
                // Arcs - approximate with segments and add each
                final List<Vector3> arcPoints = GcodePreprocessorUtils.generatePointsAlongArc(lineStart, tmp, state.center(), state.isClockwise(), state.getRadius(), 0, arcPrecision, new PlaneFormatter(state.getPlaneState()));
                // Add the line, starting from the beginning
                if (arcPoints != null) {
                    // Each chord starts where the previous one ended, beginning at lineStart. If
                    // no arc points are returned, nothing is added, but lineStart still moves to
                    // the arc's end below.
                    Vector3 arcStart = lineStart;
                    for (Vector3 arcPoint : arcPoints) {
                        final LineSegment segment = new LineSegment(arcStart, arcPoint, state.getLineNumber());
                        segment.setIsArc(state.isArc());
                        segment.setIsFastTraverse(state.isFastTraverse());
                        segment.setIsZMovement(state.isZMovement());
                        updateBounds(arcPoint);
                        result.add(segment);
                        arcStart = arcPoint;
                    }
                }
            } else {
                // A straight move becomes one segment from the previous point to the new one.
                final LineSegment segment = new LineSegment(lineStart, tmp, state.getLineNumber());
                segment.setIsArc(state.isArc());
                segment.setIsFastTraverse(state.isFastTraverse());
                segment.setIsZMovement(state.isZMovement());
                updateBounds(tmp);
                result.add(segment);
            }
        }
        // Runs even when no segment was added, so the next move starts from this point.
        lineStart.set(tmp);
        return result;
    }

    /**
     * Widens the box one axis at a time; a point already inside it changes nothing.
     */
    private void updateBoundsXYZ(float x, float y, float z) {
        if (x < minBound.x) {
            minBound.x = x;
        }
        if (x > maxBound.x) {
            maxBound.x = x;
        }
        if (y < minBound.y) {
            minBound.y = y;
        }
        if (y > maxBound.y) {
            maxBound.y = y;
        }
        if (z < minBound.z) {
            minBound.z = z;
        }
        if (z > maxBound.z) {
            maxBound.z = z;
        }
    }

    private void updateBounds(Vector3 point) {
        updateBoundsXYZ(point.x, point.y, point.z);
    }

    /**
     * Clears earlier results; the list returned is the shared one that the next parse clears
     * again, as does a parse that sees stop(). Stop is checked once per command read, so it takes
     * effect after the current command's segments.
     */
    public List<LineSegment> parseStream(final GcodeStreamReader reader, final float arcPrecision) throws GcodeParserException, IOException {
        segments.clear();
        final GcodeParser parser = createParser(arcPrecision);
        // The first move's segment starts from this initial vector, since no earlier point exists.
        Vector3 lineStart = new Vector3();
        Vector3 tmp = new Vector3();
        // Each pass reads one command, which preprocessing may split into several command strings.
        while (reader.getRemaining() > 0) {
            if(stopped) {
                segments.clear();
                break;
            }
            final GcodeCommand command = reader.read();

            final List<String> nextCommands = parser.preprocessCommand(command.getCommandString());
            for (String stringCommand : nextCommands) {
                // Passes the command's number along with its text, unlike parseLines.
                final List<PointSegment> pointSegments = parser.addCommand(stringCommand, command.getCommandNumber());
                for (PointSegment pointSegment : pointSegments) {
                    appendSegments(lineStart, tmp, pointSegment, arcPrecision, segments);
                }
            }
        }

        return segments;
    }

    /**
     * Works like parseStream over an in-memory list, but passes no command number. It checks the
     * stop flag after each line rather than before, so the current line is finished before a stop
     * takes effect. Stopping clears the shared segment list.
     */
    public List<LineSegment> parseLines(final List<String> lines, final float arcPrecision) throws GcodeParserException {
        final GcodeParser parser = createParser(arcPrecision);

        segments.clear();

        Vector3 lineStart = new Vector3();
        Vector3 tmp = new Vector3();
        for (String line : lines) {
            final List<String> nextCommands = parser.preprocessCommand(line);
            for (String stringCommand : nextCommands) {
                final List<PointSegment> pointSegments = parser.addCommand(stringCommand);
                for (PointSegment pointSegment : pointSegments) {
                    appendSegments(lineStart, tmp, pointSegment, arcPrecision, segments);
                }
            }
            if(stopped) {
                segments.clear();
                break;
            }
        }

        return segments;
    }

    /**
     * stopped is never reset, so this instance parses nothing further after stop(). The parsing
     * thread clears the segments itself, since it may still be adding to them.
     */
    public void stop() {
        stopped = true;

    }
}
