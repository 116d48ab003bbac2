/*
 * Checks the SVG reader under Robolectric, which supplies android.graphics.Matrix and the XML pull
 * parser. Each test builds a small document from strings, parses it and inspects the tree that
 * comes back. Path data is replayed through a PathInterface into a compact text form, so whole
 * segment lists can be compared as strings. Transforms are checked by mapping sample points
 * through each element's Matrix, and lengths by converting them to pixels at 298 dpi.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.graphics.Matrix;

import com.caverock.androidsvg.SVG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The SVG reader's rules as SvgProcesser reads them: path data, transforms, lengths. */
@RunWith(RobolectricTestRunner.class)
public class SvgReaderTest {
    private static SVG.Svg read(String body, String size) throws Exception {
        // size holds raw attributes for the root, such as width, height and viewBox, or is empty.
        // The default namespace is declared so that the reader accepts the elements as SVG.
        String doc = "<svg xmlns='http://www.w3.org/2000/svg' " + size + ">" + body + "</svg>";
        return SVG.getFromInputStream(new ByteArrayInputStream(doc.getBytes("utf-8"))).getRootElement();
    }

    /** The segments a path hands to SvgPathHandler, written out. */
    private static String segments(String d) throws Exception {
        final StringBuilder sb = new StringBuilder();
        ((SVG.Path) read("<path d='" + d + "'/>", "").getChildren().get(0)).d.enumeratePath(new SVG.PathInterface() {
            public void moveTo(float x, float y) { sb.append("M").append(x).append(",").append(y).append(" "); }
            public void lineTo(float x, float y) { sb.append("L").append(x).append(",").append(y).append(" "); }
            public void cubicTo(float a, float b, float c, float d, float e, float f) { sb.append("C" + a + "," + b + "," + c + "," + d + "," + e + "," + f + " "); }
            public void quadTo(float a, float b, float c, float d) { sb.append("Q" + a + "," + b + "," + c + "," + d + " "); }
            public void arcTo(float rx, float ry, float r, boolean l, boolean s, float x, float y) { sb.append("A" + rx + "," + ry + "," + r + "," + l + "," + s + "," + x + "," + y + " "); }
            public void close() { sb.append("Z "); }
        });
        // Float.toString writes 10 as 10.0. Dropping .0 only where a comma or space follows turns
        // that into 10 and leaves 0.5 alone.
        return sb.toString().replace(".0,", ",").replace(".0 ", " ");
    }

    /**
     * mapPoints overwrites the array in place, so the same array comes back holding the mapped
     * point.
     */
    private static float[] map(Matrix m, float x, float y) {
        float[] p = {x, y};
        m.mapPoints(p);
        return p;
    }

    /**
     * Worked traces for the expected strings. h5 from (10,20) gives L15,20. z returns to the start
     * (10,10), so m5 5 begins at (15,15). s1 .5 1.5.5 follows a T rather than a C or S, so its
     * first control point is the current point (8,0), and the end is (9.5,0.5). In 1010 0 the
     * flags are 1 and 0, and the relative end 10 0 from (1,1) becomes (11,1).
     */
    @Test
    public void pathCommandsAbsoluteAndRelative() throws Exception {
        // Pairs after M are lines; relative steps start from the current point, after z from the start.
        assertEquals("M10,10 L20,10 L20,20 L10,20 L15,20 L15,15 L15,10 Z M15,15 L16,17 ",
                segments("M10 10 20 10l0 10H10h5V15v-5zm5 5l1 2"));
        // S and T mirror the last control point; numbers may run together.
        assertEquals("M0,0 C0,1,2,1,2,0 C2,-1,4,-1,4,0 Q5,2,6,0 Q7,-2,8,0 C8,0,9,0.5,9.5,0.5 ",
                segments("M0 0C0 1 2 1 2 0S4-1 4 0Q5 2 6 0T8 0s1 .5 1.5.5"));
        // Arc flags may touch the next number; the end point is made absolute.
        assertEquals("M1,1 A5,5,0,true,false,11,1 A5,5,30,false,true,21,1 ", segments("M1 1a5 5 0 1010 0A5 5 30 0 1 21 1"));
    }

    @Test
    public void transformsAndLengths() throws Exception {
        SVG.Svg svg = read("<g transform='translate(10,20) scale(2)'><rect x='1in' y='2.54cm' width='25.4mm' height='72pt' transform='rotate(90 5 5)'/>"
                + "<line x1='16px' y1='16' transform='matrix(1 2 3 4 5 6) skewX(45)'/></g>", "width='100mm' height='50%' viewBox='0 0 200 100'");
        // The viewBox becomes a group that fits 200 user units into 100 (mm); a percentage is no size.
        assertEquals(SVG.Unit.mm, svg.width.getUnit());
        assertNull(svg.height);
        // The viewBox group is the svg's first child, and the g sits inside it.
        SVG.Group view = (SVG.Group) svg.getChildren().get(0);
        // The 50% height is null, so the height comes from the width's ratio: 100 * 100 / 200 =
        // 50. The scale is min(100/200, 50/100) = 0.5, with no centring offset, so (100,50) maps
        // to (50,25).
        assertArrayEquals(new float[]{50, 25}, map(view.transform, 100, 50), 1e-4f);
        // The rightmost transform acts first: skewX makes (1, 1) (2, 1) before the matrix.
        SVG.Group g = (SVG.Group) view.getChildren().get(0);
        // scale(2) acts first, taking (1,0) to (2,0), and translate(10,20) then gives (12,20).
        assertArrayEquals(new float[]{12, 20}, map(g.transform, 1, 0), 1e-4f);
        SVG.Rect r = (SVG.Rect) g.getChildren().get(0);
        // rotate(90 5 5) turns the offset (1,0) from (5,5) into (0,1), landing on (5,6).
        assertArrayEquals(new float[]{5, 6}, map(r.transform, 6, 5), 1e-4f);
        SVG.Line l = (SVG.Line) g.getChildren().get(1);
        // matrix(a b c d e f) maps (x,y) to (a x + c y + e, b x + d y + f), so the skewed point
        // (2,1) lands on (10,14).
        assertArrayEquals(new float[]{1 * 2 + 3 + 5, 2 * 2 + 4 + 6}, map(l.transform, 1, 1), 1e-4f);
        // Lengths in pixels at the dpi; px and plain numbers are pixels.
        for (SVG.Length len : new SVG.Length[]{r.x, r.y, r.width, r.height}) {
            // 1in, 2.54cm, 25.4mm and 72pt are each one inch, so each comes to 298 pixels at 298
            // dpi. The tolerance absorbs float rounding in the divisions.
            assertEquals(298, len.floatValue(298), 1e-3f);
        }
        assertEquals(16, l.x1.floatValue(298), 0);
        assertEquals(16, l.y1.floatValue(298), 0);
        // One mm is dpi / 25.4 pixels, about 11.73 at 298 dpi.
        assertEquals(298 / 25.4f, SVG.Length.pixelsPerUnit(SVG.Unit.mm, 298), 1e-4f);
    }
}
