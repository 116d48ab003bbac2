/*
 * Builds a 2D outline as parallel arrays of commands (0 for moveto, 1 for lineto) and x/y
 * coordinate pairs, turning quadratic, cubic and elliptical arc segments into lineto steps as they
 * are added. Each command owns one coordinate pair, so command i reads coords[2i] and
 * coords[2i+1]; close, flatten, reverse and the iterator depend on that pairing. Paths come from a
 * shared static pool and go back through release. A built outline can be mapped in place with an
 * Android Matrix, simplified per subpath through a native call, reversed, joined to another path,
 * or read back as arrays or line segments.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.math.Bezier;
import com.renneria.kenjoycnc.math.MathUtils;
import com.renneria.kenjoycnc.math.Vector2;
import com.renneria.kenjoycnc.utils.FloatArray;
import com.renneria.kenjoycnc.utils.Pool;

import java.util.Arrays;

/**
 * A geometric path in 2D.
 */
public class Path implements Pool.Poolable {
    /**
     * One static pool serves every Path; newObject is how it makes a fresh one, because the
     * constructor is private.
     */
    public static Pool<Path> POOL = new Pool<Path>(100, 10000) {
        @Override
        protected Path newObject() {
            return new Path();
        }
    };

    /** Obtains a path from the pool. */
    public static Path obtain() {
        return POOL.obtain();
    }

    /** Path data. */
    private float[] coords;
    /** Path commands: 0 = moveto, 1 = lineto. */
    private byte[] commands;

    /**
     * Number of floats in use; coords may be longer, and slots past this count hold stale or zero
     * values.
     */
    private int coordCount;
    /**
     * Number of commands in use; for paths built by these methods it equals coordCount / 2.
     */
    private int commandCount;

    /**
     * Current pen position, the start point for quadTo, cubicTo and arcTo; moveTo, lineTo and
     * arcTo set it, while transforms, reverse, copy and append leave it unchanged.
     */
    private float lastX;
    private float lastY;

    /**
     * Scratch vectors reused by the curve methods so that sampling does not allocate;
     * clearReferences sets them to null.
     */
    private Vector2 resultPoint = new Vector2();
    private Vector2 p0 = new Vector2();
    private Vector2 p1 = new Vector2();
    private Vector2 p2 = new Vector2();
    private Vector2 p3 = new Vector2();
    private Vector2 bezierOut = new Vector2();

    /**
     * Path iterator for reading the path data.
     */
    public static class PathIterator {
        /**
         * Indexed by the command byte: both moveto (0) and lineto (1) use two floats.
         */
        static final int[] SEGMENT_SIZES = {2, 2};

        /**
         * Holds the array reference taken at creation; later additions may move path.coords to a
         * larger array, so build the path fully before making an iterator.
         */
        float[] coords;
        int coordIndex;
        int commandIndex;
        Path path;

        PathIterator(Path path) {
            this.path = path;
            this.coords = path.coords;
        }

        /** Returns the current segment data and its type. */
        public byte currentSegment(float[] coords) {
            // The caller's array must hold at least two floats.
            byte commandType = path.commands[commandIndex];
            int count = SEGMENT_SIZES[commandType];

            if (count > 0) {
                for (int i = 0; i < count; i++)
                    coords[i] = this.coords[coordIndex + i];
            }

            return commandType;
        }

        /** Indicates if there are more segments in the path. */
        public boolean isDone() {
            return commandIndex >= path.commandCount;
        }

        /** Moves the iterator to the next path segment. */
        public void next() {
            // Moving both indexes together keeps coordIndex on the pair of the command at
            // commandIndex.
            byte commandType = path.commands[commandIndex++];
            coordIndex += SEGMENT_SIZES[commandType];
        }
    }

    /**
     * Start with room for 10 floats and 10 commands; ensureCapacity grows both.
     */
    private Path() {
        this.coords = new float[10];
        this.commands = new byte[10];
    }

    /**
     * Grows the arrays before an append. Commands grow by min(additionalCoordCount, 500), and only
     * when full; coords grow by exactly additionalCoordCount, because the 1000 cap is raised back
     * to the requested count. Example: the first moveTo passes 100, and 0 + 100 > 10, so coords go
     * from 10 to 110 floats at once while commands stay at 10.
     */
    private void ensureCapacity(boolean needMoveTo, int additionalCoordCount) {
        // lineTo passes true, so a lineto needs some earlier command; moveTo passes false.
        if (needMoveTo && commandCount == 0)
            throw new RuntimeException("missing initial moveto in path definition");

        int size = commands.length;

        if (commandCount >= size) {
            int increment = additionalCoordCount > 500 ? 500 : additionalCoordCount;
            commands = Arrays.copyOf(commands, size + increment);
        }

        size = coords.length;

        if (coordCount + additionalCoordCount > size) {
            int incrementSize = additionalCoordCount > 1000 ? 1000 : additionalCoordCount;
            if (incrementSize < additionalCoordCount) incrementSize = additionalCoordCount;
            coords = Arrays.copyOf(coords, size + incrementSize);
        }
    }

    /**
     * Adds a line to the path.
     *
     * @param x the x-coordinate of destination point
     * @param y the y-coordinate of destination point
     */

    public void lineTo(float x, float y) {
        // Asks for 100 spare floats though only two are written, so the arrays grow in steps of
        // 100 rather than on every call.
        ensureCapacity(true, 100);
        commands[commandCount++] = 1;
        coords[coordCount++] = x;
        coords[coordCount++] = y;
        lastX = x;
        lastY = y;
    }

    /**
     * Appends a moveto command to the path.
     *
     * @param x1 x-coordinate of the start point
     * @param y1 y-coordinate of the start point
     */
    public void moveTo(float x1, float y1) {
        // A moveto directly after another moveto overwrites that point instead of adding an empty
        // subpath: moveTo(1,1) then moveTo(5,5) leaves one moveto at (5,5).
        if (commandCount > 0 && commands[commandCount - 1] == 0) {
            coords[coordCount - 2] = x1;
            coords[coordCount - 1] = y1;
        } else {
            ensureCapacity(false, 100);
            commands[commandCount++] = 0;
            coords[coordCount++] = x1;
            coords[coordCount++] = y1;
        }
        lastX = x1;
        lastY = y1;
    }

    /**
     * Maps every pair in the coords array in place, including unused slots; lastX/lastY are not
     * moved, so a later curve still starts from the unrotated pen point.
     */
    public void rotate(float degrees, float px, float py) {
        Matrix matrix = new Matrix();
        matrix.preRotate(degrees, px, py);
        matrix.mapPoints(coords);
    }

    /**
     * Calculates a rectangle from the parameters and appends it to the outline.
     *
     * @param left   x-coordinate of the left side
     * @param top    y-coordinate of the top side
     * @param width  the width of the rectangle
     * @param height the height of the rectangle
     */
    public void addRect(float left, float top, float width, float height) {
        // Five points, the last repeating the first, so the outline ends closed without calling
        // close.
        moveTo(left, top);
        lineTo(left + width, top);
        lineTo(left + width, top + height);
        lineTo(left, top + height);
        lineTo(left, top);
    }

    /**
     * width and height act as radii. The angle steps by precision radians, and the step that would
     * pass 2π is clamped to exactly 2π so the outline ends where it began. Example: precision 2
     * gives angles 0, 2, 4, 6 and 2π, then 2π + 2 ends the loop. precision must be positive for
     * the loop to finish.
     */
    public void addEllipse(float cx, float cy, float width, float height, float precision) {
        float maxRadian = (float) (2 * Math.PI);
        for (float radian = 0; radian <= maxRadian; radian = (radian != maxRadian && radian + precision > maxRadian) ? maxRadian : radian + precision) {
            float x = cx + width * MathUtils.cos(radian);
            float y = cy + height * MathUtils.sin(radian);
            // Only the first angle is 0, so only the first point is a moveto.
            if (radian == 0)
                moveTo(x, y);
            else
                lineTo(x, y);
        }
    }

    public void addCircle(float cx, float cy, float radius, float precision) {
        addEllipse(cx, cy, radius, radius, precision);
    }

    /**
     * Adds a closed polygon from the given x/y pairs.
     */
    public void addPolygon(float[] points) {
        // points holds x,y pairs and needs at least one pair; a trailing odd value is ignored.
        // Example: {0,0, 1,0, 1,1} gives moveto (0,0), linetos to (1,0) and (1,1), then back to
        // (0,0).
        moveTo(points[0], points[1]);
        for (int i = 2; i < points.length - 1; i += 2) {
            lineTo(points[i], points[i + 1]);
        }
        lineTo(points[0], points[1]);
    }

    /**
     * Flattens the curve from the pen point by stepping t by precision, which must be positive.
     * The t = 0 sample adds a lineto at the current point itself. Example: precision 0.25 samples
     * t = 0, 0.25, 0.5, 0.75 and 1, so five linetos, the last on the end point. Needs an earlier
     * command, since it writes only linetos.
     */
    public void cubicTo(float cx1, float cy1, float cx2, float cy2, float x, float y, float precision) {
        p0.set(lastX, lastY);
        p1.set(cx1, cy1);
        p2.set(cx2, cy2);
        p3.set(x, y);

        for (float percentage = 0; percentage <= 1; percentage += precision) {
            Bezier.cubic(resultPoint, percentage,
                    p0, p1, p2, p3, bezierOut);

            lineTo(resultPoint.x, resultPoint.y);
        }
        // summed steps can stop short of t = 1, so the end point is added when missed
        if (resultPoint.x != x || resultPoint.y != y)
            lineTo(x, y);
    }

    /**
     * Splits an arc of the unit circle, starting at angle degrees and spanning extent degrees,
     * into ceil(|extent| / 90) cubic segments of six floats each: two control points, then the end
     * point. Each start point is left out because it is the previous end. controlLength is 4/3 ·
     * tan(θ/4) written with sin and cos of θ/2; for extent 180 there are two 90° segments and
     * controlLength ≈ 0.5523.
     */
    private static float[] arcToBeziers(double angle, double extent) {
        int numSegments = (int) Math.ceil(Math.abs(extent) / 90);

        angle = Math.toRadians(angle);
        float angleIncrement = (float) (Math.toRadians(extent) / numSegments);

        double controlLength = 4.0 / 3.0 * Math.sin(angleIncrement / 2.0)
                / (1 + Math.cos(angleIncrement / 2.0));

        float coords[] = new float[numSegments * 6];
        int pos = 0;

        for (int i = 0; i < numSegments; i++) {
            double angle1 = angle + i * angleIncrement;
            // Calculate the control vector at this angle
            double dx1 = Math.cos(angle1);
            double dy1 = Math.sin(angle1);
            // First control point
            coords[pos++] = (float) (dx1 - controlLength * dy1);
            coords[pos++] = (float) (dy1 + controlLength * dx1);

            // Second control point
            double angle2 = angle1 + angleIncrement;
            double dx2 = Math.cos(angle2);
            double dy2 = Math.sin(angle2);
            // End point moved back along its tangent, so the curve meets the circle tangentially
            // at both ends.
            coords[pos++] = (float) (dx2 + controlLength * dy2);
            coords[pos++] = (float) (dy2 - controlLength * dx2);

            // Endpoint of bezier
            coords[pos++] = (float) dx2;
            coords[pos++] = (float) dy2;
        }

        return coords;
    }

    /**
     * Converts an endpoint-form elliptical arc from the pen point to (x, y) into center form,
     * builds unit-circle cubics for the swept angle, maps them onto the ellipse, and flattens each
     * with cubicTo at the given precision.
     */
    public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y, float precision) {
        // A zero-length arc adds nothing.
        if (lastX == x && lastY == y) {
            return;
        }
        // A zero radius degenerates the arc into a straight line.
        if (rx == 0 || ry == 0) {
            lineTo(x, y);
            return;
        }

        // Convert from endpoint to center parameterization
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        
        // Rotation in radians; % 360 keeps the degrees within one turn first.
        double angle = (float) Math.toRadians(xAxisRotation % 360.0);
        final float cosAngle = (float) Math.cos(angle);
        final float sinAngle = (float) Math.sin(angle);
        final float dx2 = (lastX - x) / 2.0f;
        final float dy2 = (lastY - y) / 2.0f;
        // Start point relative to the chord midpoint, rotated into the ellipse's own axes.
        final float x1 = (cosAngle * dx2 + sinAngle * dy2);
        final float y1 = (-sinAngle * dx2 + cosAngle * dy2);
        float rx_sq = rx * rx;
        float ry_sq = ry * ry;
        final float x1_sq = x1 * x1;
        final float y1_sq = y1 * y1;

        final float radiiCheck = x1_sq / rx_sq + y1_sq / ry_sq;

        // Above 1 the radii are too small to reach both ends, so both scale by sqrt(radiiCheck)
        // until the ellipse just fits. Example: rx = ry = 1, rotation 0, ends 4 apart on x: x1 =
        // 2, check = 4, radii become 2, and the arc is a half circle about the midpoint.
        if (radiiCheck > 1) {
            float sqrt = (float) Math.sqrt(radiiCheck);
            rx *= sqrt;
            ry *= sqrt;
            rx_sq = rx * rx;
            ry_sq = ry * ry;
        }

        final float temp1 = rx_sq * y1_sq;
        final float temp2 = ry_sq * x1_sq;
        // Squared ratio for the center offset; clamped at 0 below, since rounding after rescaling
        // can push it slightly negative.
        final float temp = (rx_sq * ry_sq - temp1 - temp2) / (temp1 + temp2);

        // The flags choose between the two possible centers: equal flags take the negative root.
        final float a = (float) ((largeArcFlag == sweepFlag ? -1 : 1) * Math.sqrt(temp < 0 ? 0 : temp));
        final float cxp = rx * y1 / ry * a;
        final float cyp = ry * -x1 / rx * a;
        // Center back in path space: the offset is rotated out of ellipse axes and added to the
        // chord midpoint.
        final float cx = (lastX + x) / 2.0f + (cosAngle * cxp - sinAngle * cyp);
        final float cy = (lastY + y) / 2.0f + (sinAngle * cxp + cosAngle * cyp);

        // u points from the center to the start and v to the end, both in unit-circle terms.
        final float ux = (x1 - cxp) / rx;
        final float uy = (y1 - cyp) / ry;
        final float vx = (-x1 - cxp) / rx;
        final float vy = (-y1 - cyp) / ry;
        final float n1 = (float) Math.sqrt(ux * ux + uy * uy);
        final float n2 = (float) Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));

        float p = ux;
        float sign = uy < 0 ? -1.0f : 1.0f;

        // Start angle of u in degrees, signed by uy so points below the axis give negative angles.
        float angleStart = (float) Math.toDegrees(sign * Math.acos(p / n1));

        p = ux * vx + uy * vy;
        sign = ux * vy - uy * vx < 0 ? -1.0f : 1.0f;
        // Angle between u and v, signed by their cross product so it runs from start toward end.
        double angleExtent = Math.toDegrees(sign * Math.acos(p / n2));

        // Forces the turning direction to match sweepFlag: negative extent when false, positive
        // when true, by going the other way round the circle.
        if (!sweepFlag && angleExtent > 0) {
            angleExtent -= 360.0f;
        } else if (sweepFlag && angleExtent < 0) {
            angleExtent += 360.0f;
        }
        angleStart %= 360.0f;
        angleExtent %= 360.0f;

        float coords[] = arcToBeziers(angleStart, angleExtent);

        // post* calls apply in order: the unit circle is scaled to the radii, rotated by
        // xAxisRotation degrees, then moved to the center.
        Matrix matrix = new Matrix();
        matrix.postScale(rx, ry);
        matrix.postRotate(xAxisRotation);
        matrix.postTranslate(cx, cy);
        matrix.mapPoints(coords);

        // Last point is the arc's end point
        coords[coords.length - 2] = x;
        coords[coords.length - 1] = y;

        // Each six-float group is one cubic. Writing the exact end point over the last mapped pair
        // removes rounding drift, and cubicTo starts each group from lastX/lastY, which the
        // previous group's final lineto left at its end.
        for (int i = 0; i < coords.length; i += 6) {
            cubicTo(coords[i], coords[i + 1], coords[i + 2], coords[i + 3], coords[i + 4], coords[i + 5], precision);
        }

        lastX = x;
        lastY = y;
    }

    /**
     * Flattens the curve into linetos by sampling t in steps of precision, starting at
     * lastX/lastY, and ends at the end point.
     */
    public void quadTo(float cx, float cy, float x, float y, float precision) {
        p0.set(lastX, lastY);
        p1.set(cx, cy);
        p2.set(x, y);

        // Same stepping as cubicTo: positive precision, and the t = 0 sample repeats the current
        // point.
        for (float percentage = 0; percentage <= 1; percentage += precision) {
            Bezier.quadratic(resultPoint, percentage,
                    p0, p1, p2, p3);

            lineTo(resultPoint.x, resultPoint.y);
        }
        if (resultPoint.x != x || resultPoint.y != y)
            lineTo(x, y);
    }

    /**
     * Closes the path by adding a line from the current point to the starting point.
     */
    public void close() {
        // Scans back to the latest moveto and draws a line to its point, found at coords[2i]; with
        // no moveto, nothing is added.
        for (int i = commandCount - 1; i >= 0; i--) {
            if (commands[i] == 0) {
                lineTo(coords[i * 2], coords[i * 2 + 1]);
                return;
            }
        }
    }

    /**
     * Maps the points in place but not lastX/lastY.
     */
    public void transform(Matrix matrix) {
        matrix.mapPoints(coords);
    }

    public void translate(float x, float y) {
        Matrix matrix = new Matrix();
        matrix.preTranslate(x, y);

        matrix.mapPoints(coords);
    }

    public void scale(float x, float y) {
        Matrix matrix = new Matrix();
        matrix.preScale(x, y);

        matrix.mapPoints(coords);
    }

    /**
     * Trimmed copy holding only the used floats.
     */
    public float[] toArray() {
        float[] floats = new float[coordCount];
        System.arraycopy(coords, 0, floats, 0, coordCount);
        return floats;
    }

    /**
     * Returns a path iterator for iterating the path definition coordinates and commands.
     *
     * @return the path iterator
     */
    public PathIterator iterator() {
        return new PathIterator(this);
    }

    /**
     * Returns the amount of coordinates used to describe the path.
     */
    public int getCoordCount() {
        // Counts floats, twice the number of points.
        return coordCount;
    }

    /**
     * Creates a copy of this path.
     */
    public Path copy() {
        // Gives the pooled path exact-length copies of both arrays; lastX/lastY are not copied, so
        // curves added to the copy do not start from this path's pen point.
        Path p = obtain();

        float[] coordsCopy = new float[coordCount];
        byte[] commandsCopy = new byte[commandCount];

        System.arraycopy(coords, 0, coordsCopy, 0, coordCount);
        System.arraycopy(commands, 0, commandsCopy, 0, commandCount);

        p.coords = coordsCopy;
        p.commands = commandsCopy;
        p.coordCount = coordCount;
        p.commandCount = commandCount;

        return p;
    }

    public void reverse() {
        // Swaps point k with point n-1-k. Example: 4 points (8 floats) run i = 0 and 2, swapping
        // pairs 0↔3 and 1↔2; with 3 points only i = 0 runs and the middle pair stays.
        for (int i = 0; i < ((coordCount / 2) - 1); i += 2) {
            float tmp = coords[i];
            coords[i] = coords[coordCount - 1 - (i + 1)];
            coords[coordCount - 1 - (i + 1)] = tmp;

            tmp = coords[i + 1];
            coords[i + 1] = coords[coordCount - 1 - i];
            coords[coordCount - 1 - i] = tmp;
        }
        // Each moveto moves to the point that now starts its subpath.
        byte[] reversed = new byte[commandCount];
        // Index 0 keeps the default 0, a moveto; command i takes the one at commandCount - i, so
        // [0,1,1,1] stays [0,1,1,1].
        for (int i = 1; i < commandCount; i++) {
            reversed[i] = commands[commandCount - i];
        }
        commands = reversed;
    }

    /**
     * Emits x1,y1,x2,y2 for each lineto, from the previous point; a moveto emits nothing and only
     * sets the next start. Example: moveto (0,0), lineto (1,0), moveto (5,5), lineto (5,6) gives
     * [0,0,1,0, 5,5,5,6].
     */
    public float[] flatten() {
        FloatArray floatArray = new FloatArray(100, 100);

        float startX = 0;
        float startY = 0;
        for (int i = 0; i < commandCount; i++) {
            byte commandType = commands[i];
            float endX = coords[i << 1];
            float endY = coords[(i << 1) + 1];

            if (commandType != 0)
                floatArray.add(startX, startY, endX, endY);

            startX = endX;
            startY = endY;
        }

        return floatArray.toArray();
    }

    /**
     * Takes the caller's array as is and treats it as one subpath: the first pair is a moveto and
     * every later one a lineto, so 6 floats give commands [0,1,1]. Expects at least one pair;
     * lastX/lastY are left alone.
     */
    public void setCoords(float[] coords) {
        this.coords = coords;
        coordCount = this.coords.length;
        commandCount = coordCount / 2;
        commands = new byte[commandCount];
        Arrays.fill(commands, (byte) 1);
        commands[0] = 0;
    }

    public byte[] getCommands() {
        byte[] bs = new byte[commandCount];
        System.arraycopy(commands, 0, bs, 0, commandCount);
        return bs;
    }

    /**
     * Splits the points at each moveto, passes each subpath's points through NativeLib.rdp with
     * the tolerance, and joins the results, each starting with a moveto. The loop runs to i ==
     * commandCount so the last subpath is flushed too; at a moveto the buffer is flushed before
     * that point is added, so commands [0,1,1,0,1] give subpaths of points 0–2 and 3–4.
     */
    public void simplify(float tolerance) {
        FloatArray floatArray = new FloatArray(100, 100);
        float[] coordsResult = null;
        byte[] commandsResult = null;

        for (int i = 0; i <= commandCount; i++) {
            if (i == commandCount || commands[i] == 0) {
                if (!floatArray.isEmpty()) {
                    float[] simplifyCoords = NativeLib.rdp(floatArray.toArray(), tolerance);
                    byte[] simplifyCommands = new byte[simplifyCoords.length / 2];
                    Arrays.fill(simplifyCommands, (byte) 1);
                    simplifyCommands[0] = 0;

                    // The first result is taken as is; later ones are appended by growing the
                    // array and copying after the old end.
                    if(coordsResult == null) {
                        coordsResult = simplifyCoords;
                    }else {
                        int offset = coordsResult.length;
                        coordsResult = Arrays.copyOf(coordsResult, coordsResult.length + simplifyCoords.length);
                        for(int j = offset; j < coordsResult.length; j++) {
                            coordsResult[j] = simplifyCoords[j - offset];
                        }
                    }

                    if(commandsResult == null) {
                        commandsResult = simplifyCommands;
                    }else {
                        int offset = commandsResult.length;
                        commandsResult = Arrays.copyOf(commandsResult, commandsResult.length + simplifyCommands.length);
                        for(int j = offset; j < commandsResult.length; j++) {
                            commandsResult[j] = simplifyCommands[j - offset];
                        }
                    }
                }

                floatArray.clear();
                if (i == commandCount) break;
            }

            floatArray.add(new float[]{coords[i << 1], coords[(i << 1) + 1]});
        }

        // The arrays are now exactly full; the pen position is unchanged.
        coords = coordsResult;
        commands = commandsResult;
        coordCount = coords.length;
        commandCount = commands.length;
    }

    public void getStartPoint(float[] p) {
        p[0] = coords[0];
        p[1] = coords[1];
    }

    /**
     * Last used pair, not the last slot of the array; the caller's array needs two floats.
     */
    public void getEndPoint(float[] p) {
        p[0] = coords[coordCount - 2];
        p[1] = coords[coordCount - 1];
    }

    public RectF bounds() {
        // NaN start values let the first point set all four sides; an empty path returns all NaN.
        // Smaller y goes to top and larger to bottom.
        RectF rectF = new RectF(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
        for (int i = 0; i < coordCount - 1; i = i + 2) {
            if (rectF.left > coords[i] || Float.isNaN(rectF.left))
                rectF.left = coords[i];
            if (rectF.right < coords[i] || Float.isNaN(rectF.right))
                rectF.right = coords[i];
            if (rectF.top > coords[i + 1] || Float.isNaN(rectF.top))
                rectF.top = coords[i + 1];
            if (rectF.bottom < coords[i + 1] || Float.isNaN(rectF.bottom))
                rectF.bottom = coords[i + 1];
        }

        return rectF;
    }

    /**
     * Grows both arrays to the exact combined length and copies the other path after this one. The
     * first appended command is set to lineto, so its start point is joined by a line from this
     * path's end. lastX/lastY are not updated.
     */
    public void append(Path path) {
        coords = Arrays.copyOf(coords, coordCount + path.coordCount);
        System.arraycopy(path.coords,0,coords,coordCount,path.coordCount);
        coordCount += path.coordCount;
        commands = Arrays.copyOf(commands, commandCount + path.commandCount);
        System.arraycopy(path.commands,0,commands,commandCount,path.commandCount);
        commands[commandCount] = 1;
        commandCount += path.commandCount;
    }

    public void release() {
        // When the pool's free count already equals its max, arrays and scratch vectors are nulled
        // before POOL.free.
        if (POOL.getFree() == POOL.max) {
            clearReferences();
        }

        POOL.free(this);
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public void reset() {
        // Keeps the arrays, so a reused path writes over old values; stale floats past coordCount
        // remain.
        coordCount = 0;
        commandCount = 0;
        lastX = 0;
        lastY = 0;
    }

    @Override
    public void clearReferences() {
        // After this no building method can run on the path, since it needs the arrays and scratch
        // vectors.
        coords = null;
        commands = null;
        resultPoint = null;
        p0 = null;
        p1 = null;
        p2 = null;
        p3 = null;
        bezierOut = null;
    }

}
