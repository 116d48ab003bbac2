/*
 * Tests the G-code pipeline in isolation. First each preprocessing processor is run alone on a
 * fresh GcodeState, then the parser turns commands into PointSegments while keeping modal state
 * between calls. Next come the arc points drawn by the preview, and last the stream reader fed by
 * its writer.
 */
package com.renneria.kenjoycnc.gcode;

import com.renneria.kenjoycnc.gcode.processors.CommandLengthProcessor;
import com.renneria.kenjoycnc.gcode.processors.CommandSplitter;
import com.renneria.kenjoycnc.gcode.processors.CommentProcessor;
import com.renneria.kenjoycnc.gcode.processors.DecimalProcessor;
import com.renneria.kenjoycnc.gcode.processors.ICommandProcessor;
import com.renneria.kenjoycnc.gcode.processors.M30Processor;
import com.renneria.kenjoycnc.gcode.processors.WhitespaceProcessor;
import com.renneria.kenjoycnc.gcode.stream.MobileGcodeStreamReader;
import com.renneria.kenjoycnc.gcode.stream.MobileGcodeStreamWriter;
import com.renneria.kenjoycnc.math.Vector3;
import com.renneria.kenjoycnc.utils.GcodeParserException;
import com.renneria.kenjoycnc.utils.GcodePreprocessorUtils;
import com.renneria.kenjoycnc.virtual.model.PointSegment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Each processor's rules, the parser's modal state, moves and arcs, the arc points of the preview,
 * and the stream reader's count.
 */
public class GcodeParserTest {

    /**
     * A new GcodeState for each call, so no processor result depends on an earlier one.
     */
    private static List<String> run(ICommandProcessor processor, String command) throws Exception {
        return processor.process(command, new GcodeState());
    }

    @Test
    public void eachProcessorAlone() throws Exception {
        assertEquals(Collections.singletonList("G0X1Y2"), run(new WhitespaceProcessor(), " G0 X1\tY2 "));
        // both comment forms go, the rest stays; a comment-only line leaves one empty command
        assertEquals(Collections.singletonList("G1 X1  Y2 "), run(new CommentProcessor(), "G1 X1 (a) Y2 ; c"));
        assertEquals(Collections.singletonList(""), run(new CommentProcessor(), "(only)"));
        assertEquals(Collections.singletonList("G0 "), run(new M30Processor(), "G0 m30"));
        // cut, not rounded; shorter decimals are left alone
        assertEquals(Collections.singletonList("G1X10.1234Y-0.5Z3"), run(new DecimalProcessor(4), "G1X10.12349Y-0.5Z3"));
        // split before each G, M or T; text before the first stays with it; none at all passes whole
        assertEquals(Arrays.asList("N1g0X1", "M3S100", "T2", "m6"), run(new CommandSplitter(), "N1g0X1M3S100T2m6"));
        assertEquals(Collections.singletonList("X5Y5"), run(new CommandSplitter(), "X5Y5"));
    }

    @Test
    public void commandLengthLimit() throws Exception {
        // Exactly 50 chars: 2 for G1, 10 each for X, Y, Z and F, and 8 for S.
        String fifty = "G1X1111.1111Y2222.2222Z3333.3333F4444.4444S5555.55";
        assertEquals(Collections.singletonList(fifty), run(new CommandLengthProcessor(50), fifty));
        try {
            // One char over the limit must throw GcodeParserException.
            run(new CommandLengthProcessor(50), fifty + "5");
            fail("a command over the limit passed");
        } catch (GcodeParserException expected) {
        }
    }

    @Test
    public void linesUnitsAndModes() {
        GcodeParser parser = new GcodeParser();
        assertTrue(parser.addCommand("G21 G90").isEmpty());
        PointSegment rapid = parser.addCommand("G0 X10 Y5").get(0);
        assertTrue(rapid.isFastTraverse());
        assertEquals(2, rapid.getLineNumber());
        // An explicit line number 7 sets the count, and the next command continues at 8.
        PointSegment plunge = parser.addCommand("G1 Z-1", 7).get(0);
        assertTrue(plunge.isZMovement());
        assertFalse(plunge.isFastTraverse());
        // G91 moves from (10, 5) by (1, -1) to (11, 4).
        PointSegment relative = parser.addCommand("G91 X1 Y-1").get(0);
        assertEquals(8, relative.getLineNumber());
        assertEquals(11, relative.point().x, 1e-5);
        assertEquals(4, relative.point().y, 1e-5);
        // Inches: the current point keeps its place, and prepare() gives millimetres
        PointSegment inches = parser.addCommand("G90 G20 X1").get(0);
        inches.prepare();
        assertEquals(25.4, inches.point().x, 1e-4);
        assertEquals(4, inches.point().y, 1e-4);
        // G92 returns no segment; after reset(), G1 X2 lands at x = 2.
        assertTrue(parser.addCommand("G92 X0 Y0").isEmpty());
        parser.reset();
        assertEquals(2, parser.addCommand("G1 X2").get(0).point().x, 1e-5);
    }

    @Test
    public void arcsByOffsetAndRadius() {
        GcodeParser parser = new GcodeParser();
        // From the origin, I10 J0 puts the centre at (10, 0) with radius 10.
        PointSegment arc = parser.addCommand("G2 X10 Y10 I10 J0").get(0);
        assertTrue(arc.isArc() && arc.isClockwise());
        assertEquals(10, arc.center().x, 1e-5);
        assertEquals(0, arc.center().y, 1e-5);
        assertEquals(10, arc.getRadius(), 1e-5);
        // A negative R takes the long way round: center on the other side of the chord
        arc = parser.addCommand("G3 X20 Y0 R-10").get(0);
        assertFalse(arc.isClockwise());
        assertEquals(10, arc.center().x, 1e-4);
        assertEquals(0, arc.center().y, 1e-4);
        arc = parser.addCommand("G18 G2 X30 Z10 R10").get(0);
        assertEquals(PlaneFormatter.Plane.ZX, arc.getPlaneState());
        // G91: the end is relative too (I/J always are); G20: prepare() brings the arc to mm
        arc = parser.addCommand("G17 G20 G91 G3 X1 Y1 I0 J1").get(0);
        arc.prepare();
        assertEquals(55.4, arc.point().x, 1e-3);
        assertEquals(25.4, arc.point().y, 1e-3);
        assertEquals(30, arc.center().x, 1e-3);
        assertEquals(25.4, arc.center().y, 1e-3);
        assertEquals(25.4, arc.getRadius(), 1e-3);
    }

    @Test
    public void arcPointsTurnTheWayGiven() {
        PlaneFormatter xy = new PlaneFormatter(PlaneFormatter.Plane.XY);
        Vector3 start = new Vector3(0, 0, 0);
        Vector3 end = new Vector3(10, 0, 2);
        Vector3 center = new Vector3(5, 0, 0);
        // half a turn, 5 pi long, in two chords: the middle point is on the side the arc turns to
        List<Vector3> cw = GcodePreprocessorUtils.generatePointsAlongArc(start, end, center, true, 0, 0, 8, xy);
        // Clockwise from (0, 0) around (5, 0), the first point is at (5, 5), and z steps 0, 1, 2
        // over the points.
        assertEquals(2, cw.size());
        assertEquals(5, cw.get(0).x, 1e-4);
        assertEquals(5, cw.get(0).y, 1e-4);
        // the linear axis moves evenly: a helix
        assertEquals(1, cw.get(0).z, 1e-4);
        assertEquals(2, cw.get(1).z, 1e-4);
        // Counter-clockwise, the same points mirror to y = -5.
        List<Vector3> ccw = GcodePreprocessorUtils.generatePointsAlongArc(start, end, center, false, 5, 0, 8, xy);
        assertEquals(-5, ccw.get(0).y, 1e-4);
    }

    @Test
    public void readerEndsWhenLinesAreAllRead() throws Exception {
        // Twenty lines are written through the writer and read back in order.
        MobileGcodeStreamReader reader = new MobileGcodeStreamReader(10);
        MobileGcodeStreamWriter writer = new MobileGcodeStreamWriter(reader);
        for (int i = 0; i < 20; i++) {
            writer.writeLine("G1X" + i);
        }
        for (int i = 0; i < 20; i++) {
            assertTrue(reader.hasRemaining());
            assertEquals("G1X" + i, reader.read().getCommandString());
        }
        // hasRemaining stays true until the writer is closed, and only then turns false, with all
        // 20 lines counted.
        writer.close();
        assertFalse(reader.hasRemaining());
        assertEquals(20, reader.getTotalCount());
    }
}
