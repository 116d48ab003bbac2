/*
 * Static helpers that clean G-code text and turn an arc move into straight-line points for
 * drawing. normalizeCommand and truncateDecimals rewrite a line with regular expressions and keep
 * no state. generatePointsAlongArc reads the two in-plane coordinates and the linear one through
 * the PlaneFormatter, so one routine serves every plane.
 */
package com.renneria.kenjoycnc.utils;

import com.renneria.kenjoycnc.gcode.PlaneFormatter;
import com.renneria.kenjoycnc.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text and geometry helpers for G-code lines.
 */
public class GcodePreprocessorUtils {

    /** A comment in parentheses, or from a semicolon to the end of the line. */
    public static final Pattern COMMENT = Pattern.compile("\\([^)]*\\)|;.*");

    /** Trimmed, upper case, with runs of whitespace made single spaces. Comments are kept. */
    public static String normalizeCommand(String command) {
        // Upper-casing with Locale.US keeps the result the same whatever the device locale is.
        return command.replaceAll("\\s+", " ").trim().toUpperCase(Locale.US);
    }

    /**
     * Cuts the digits after the first decimalPlaces decimals of every number, without rounding.
     * For example, with 4 places "X1.234567" becomes "X1.2345".
     */
    public static String truncateDecimals(int decimalPlaces, String command) {
        // Numbers with decimalPlaces or fewer decimals don't match and stay as they are; with 0
        // places, "1.5" becomes "1." because the point stays in the kept group.
        return command.replaceAll("(\\d*\\.\\d{" + decimalPlaces + "})\\d+", "$1");
    }

    /**
     * Points along an arc from start to end around center in the plane, each chord about
     * arcSegmentLength long; the last point is end. The linear axis moves evenly, which makes
     * helixes. A radius of 0 is taken from start and center. start equal to end is a full circle.
     * Returns null for an arc shorter than minArcLength.
     */
    public static List<Vector3> generatePointsAlongArc(Vector3 start, Vector3 end, Vector3 center,
                                                       boolean clockwise, double radius,
                                                       double minArcLength,
                                                       double arcSegmentLength,
                                                       PlaneFormatter plane) {
        double c0 = plane.axis0(center);
        double c1 = plane.axis1(center);
        double startAngle = Math.atan2(plane.axis1(start) - c1, plane.axis0(start) - c0);
        double endAngle = Math.atan2(plane.axis1(end) - c1, plane.axis0(end) - c0);
        if (radius == 0) {
            radius = Math.hypot(plane.axis0(start) - c0, plane.axis1(start) - c1);
        }

        // The sweep is forced to the arc's direction, since atan2 gives angles in (-π, π].
        // Clockwise needs a negative value, so a clockwise arc from 0 to π/2 gets π/2 - 2π =
        // -3π/2, and equal angles give a full turn of ±2π.
        double sweep = endAngle - startAngle;
        if (clockwise && sweep >= 0) {
            sweep -= 2 * Math.PI;
        } else if (!clockwise && sweep <= 0) {
            sweep += 2 * Math.PI;
        }

        double arcLength = Math.abs(sweep) * radius;
        if (arcLength < minArcLength) {
            return null;
        }
        // For radius 10 and a quarter turn, arcLength is about 15.71, so a segment length of 1
        // gives 16 segments; a length of 0 or less gives one segment, just the end point.
        int segments = arcSegmentLength > 0 ? (int) Math.ceil(arcLength / arcSegmentLength) : 1;
        segments = Math.max(1, segments);

        double startLinear = plane.linear(start);
        double linearStep = (plane.linear(end) - startLinear) / segments;
        List<Vector3> points = new ArrayList<Vector3>(segments);
        // Starts at 1, so start itself is not in the list; the loop adds segments - 1 inner
        // points, and the end comes after.
        for (int i = 1; i < segments; i++) {
            double angle = startAngle + sweep * i / segments;
            points.add(plane.set(new Vector3(), (float) (c0 + radius * Math.cos(angle)),
                    (float) (c1 + radius * Math.sin(angle)), (float) (startLinear + linearStep * i)));
        }
        // end is copied instead of computed, so the last point matches it exactly, without float
        // rounding from the cos and sin above.
        points.add(new Vector3().set(end));
        return points;
    }
}
