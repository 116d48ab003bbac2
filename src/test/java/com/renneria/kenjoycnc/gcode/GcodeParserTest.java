package com.renneria.kenjoycnc.gcode;

import com.renneria.kenjoycnc.gcode.processors.CommandLengthProcessor;
import com.renneria.kenjoycnc.gcode.processors.CommandSplitter;
import com.renneria.kenjoycnc.gcode.processors.CommentProcessor;
import com.renneria.kenjoycnc.gcode.processors.DecimalProcessor;
import com.renneria.kenjoycnc.gcode.processors.M30Processor;
import com.renneria.kenjoycnc.gcode.processors.WhitespaceProcessor;
import com.renneria.kenjoycnc.gcode.stream.MobileGcodeStreamReader;
import com.renneria.kenjoycnc.gcode.stream.MobileGcodeStreamWriter;
import com.renneria.kenjoycnc.utils.GcodeParserException;
import com.renneria.kenjoycnc.virtual.GcodeViewParse;
import com.renneria.kenjoycnc.virtual.model.PointSegment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The processors' rules as the File tab sets them up, the parser's modal state and moves, and the
 * stream reader's count.
 */
public class GcodeParserTest {

    private GcodeParser fileTabParser() {
        GcodeParser parser = new GcodeParser();
        parser.addProcessor(new WhitespaceProcessor());
        parser.addProcessor(new CommentProcessor());
        parser.addProcessor(new M30Processor());
        parser.addProcessor(new CommandSplitter());
        parser.addProcessor(new DecimalProcessor(4));
        parser.addProcessor(new CommandLengthProcessor(50));
        return parser;
    }

    @Test
    public void processorsCleanLines() throws Exception {
        GcodeParser parser = fileTabParser();
        assertEquals(Collections.emptyList(), parser.preprocessCommand("(only a comment)"));
        assertEquals(Collections.emptyList(), parser.preprocessCommand("   "));
        assertEquals(Collections.emptyList(), parser.preprocessCommand("M30"));
        assertEquals(Arrays.asList("G21", "G90"), parser.preprocessCommand("G21 G90 ; mm, absolute"));
        assertEquals(Arrays.asList("G0X10.1234Y-3.5", "M3S1000"),
                parser.preprocessCommand("G0 X10.123456789 (go) Y-3.5 M3 S1000"));
        parser.clearProcessors();
        assertEquals(Collections.singletonList("G1 X1"), parser.preprocessCommand("G1 X1"));
    }

    @Test(expected = GcodeParserException.class)
    public void tooLongCommandIsRejected() throws Exception {
        fileTabParser().preprocessCommand("G1X1.1111Y2.2222Z3.3333F1000.1111S1000.1111A1.1111B2.2222");
    }

    @Test
    public void linesUnitsAndModes() {
        GcodeParser parser = new GcodeParser();
        assertTrue(parser.addCommand("G21 G90").isEmpty());
        PointSegment rapid = parser.addCommand("G0 X10 Y5").get(0);
        assertTrue(rapid.isFastTraverse());
        assertEquals(2, rapid.getLineNumber());
        PointSegment plunge = parser.addCommand("G1 Z-1", 7).get(0);
        assertTrue(plunge.isZMovement());
        assertFalse(plunge.isFastTraverse());
        PointSegment relative = parser.addCommand("G91 X1 Y-1").get(0);
        assertEquals(8, relative.getLineNumber());
        assertEquals(11, relative.point().x, 1e-5);
        assertEquals(4, relative.point().y, 1e-5);
        // Inches: the current point keeps its place, and prepare() gives millimetres
        PointSegment inches = parser.addCommand("G90 G20 X1").get(0);
        inches.prepare();
        assertEquals(25.4, inches.point().x, 1e-4);
        assertEquals(4, inches.point().y, 1e-4);
        assertTrue(parser.addCommand("G92 X0 Y0").isEmpty());
        parser.reset();
        assertEquals(2, parser.addCommand("G1 X2").get(0).point().x, 1e-5);
    }

    @Test
    public void arcsByOffsetAndRadius() {
        GcodeParser parser = new GcodeParser();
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
    }

    @Test
    public void previewExtentsIncludeArcs() throws Exception {
        GcodeViewParse view = new GcodeViewParse();
        List<String> lines = Arrays.asList("G21 G90", "G0 X10 Y0", "G2 X10 Y0 I5 J0 (full circle)", "G1 X12 Y0");
        assertTrue(view.parseLines(lines, 0.3f).size() > 20);
        assertEquals(20, view.getMaxBound().x, 0.01);
        assertEquals(5, view.getMaxBound().y, 0.01);
        assertEquals(-5, view.getMinBound().y, 0.01);
    }

    @Test
    public void readerEndsWhenLinesAreAllRead() throws Exception {
        MobileGcodeStreamReader reader = new MobileGcodeStreamReader(10);
        MobileGcodeStreamWriter writer = new MobileGcodeStreamWriter(reader);
        for (int i = 0; i < 20; i++) {
            writer.writeLine("G1X" + i);
        }
        for (int i = 0; i < 20; i++) {
            assertTrue(reader.hasRemaining());
            assertEquals("G1X" + i, reader.read().getCommandString());
        }
        writer.close();
        assertFalse(reader.hasRemaining());
        assertEquals(20, reader.getTotalCount());
    }
}
