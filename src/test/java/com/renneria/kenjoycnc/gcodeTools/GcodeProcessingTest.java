/*
 * Exercises single pieces of the G-code tools with hand-built input, under Robolectric. It covers
 * Path reversal, the dot generator's output, EdgeProcesser's private path building (reached by
 * reflection), a processer's start and release, and FillProcesser.prepare with one private field
 * filled in. The outline helper builds traced-tree nodes by hand, so buildPaths can be fed without
 * running the tracer. GcodeToolsSettings is a shared singleton: the generator test sets its export
 * settings before generating and resets them before asserting, so later tests start from defaults
 * even when the assertion fails.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.EditText;

import com.renneria.kenjoycnc.antrace.Objects.curve;
import com.renneria.kenjoycnc.antrace.Objects.dpoint;
import com.renneria.kenjoycnc.antrace.Objects.path;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.DotGrayGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;
import com.renneria.kenjoycnc.gcodeTools.processer.BaseProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.Config;
import com.renneria.kenjoycnc.gcodeTools.processer.EdgeProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.FillProcesser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The G-code tools' processing steps on plain input: paths, traced outlines, processers. */
@RunWith(RobolectricTestRunner.class)
public class GcodeProcessingTest {
    /** A traced outline node of segments of three control points (x, y pairs), then its end node. */
    private static path outline(int[] tags, double... xy) {
        curve c = new curve();
        c.segmentCount = tags.length;
        c.tags = tags;
        c.controlPoints = new dpoint[tags.length][3];
        // Each x, y pair i goes to segment i / 3, slot i % 3. For example, the fifth pair (i = 4)
        // lands in segment 1, slot 1. Passing more than three pairs per tag throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < xy.length / 2; i++) {
            dpoint p = new dpoint();
            p.x = xy[2 * i];
            p.y = xy[2 * i + 1];
            c.controlPoints[i / 3][i % 3] = p;
        }
        path node = new path();
        node.curve = c;
        // The child carries no curve, like the end node that follows each outline in a traced
        // tree.
        node.childPath = new path();
        return node;
    }

    @SuppressWarnings("unchecked")
    private static List<Path> buildPaths(path root) throws Exception {
        // buildPaths is private, so it is looked up by its exact parameter types. A change to its
        // name or signature makes getDeclaredMethod throw NoSuchMethodException. It fills the
        // given list rather than returning one.
        Method m = EdgeProcesser.class.getDeclaredMethod("buildPaths", path.class, List.class);
        m.setAccessible(true);
        List<Path> list = new ArrayList<>();
        // Both constructor arguments are null, so the path building must not touch them.
        m.invoke(new EdgeProcesser(null, null), root, list);
        return list;
    }

    @Test
    public void reverseKeepsEachSubpathStartingWithAMove() {
        Path p = Path.obtain();
        p.moveTo(0, 0);
        p.lineTo(1, 0);
        p.lineTo(2, 0);
        p.moveTo(5, 5);
        p.lineTo(6, 5);
        // The two subpaths (0,0)(1,0)(2,0) and (5,5)(6,5) come back in reverse order, each
        // reversed. Command 0 still opens each subpath and 1 follows, giving 0,1 then 0,1,1.
        p.reverse();
        assertArrayEquals(new float[]{6, 5, 5, 5, 2, 0, 1, 0, 0, 0}, p.toArray(), 0);
        assertArrayEquals(new byte[]{0, 1, 0, 1, 1}, p.getCommands());
    }

    @Test
    public void dotGrayGeneratorMovesToEachDot() {
        GcodeToolsSettings.getInstance().exportSettings = ExportGcodeSettingsItem.getDefaultLaser(RuntimeEnvironment.getApplication());
        // Two dots as a flat x, y array: (1,2) and (3,4). The output writes four decimals with no
        // space before Y.
        DotGrayGcodeGenerator generator = new DotGrayGcodeGenerator(new float[]{1, 2, 3, 4});
        generator.generate();
        String gcode = generator.getGcode();
        GcodeToolsSettings.reset();
        assertTrue(gcode, gcode.contains("G0 X1.0000Y2.0000") && gcode.contains("G0 X3.0000Y4.0000"));
    }

    @Test
    public void edgeOutlinesDrawCurvesCornersAndSiblings() throws Exception {
        // From (0, 0) a curve to (10, 0) that bulges to y 7.5, then a corner at (5, -5) back.
        path root = outline(new int[]{curve.bezierTag, curve.cornerTag}, 0, 10, 10, 10, 10, 0, 0, 0, 5, -5, 0, 0);
        // The cubic from (0,0) with controls (0,10) and (10,10) to (10,0) peaks at t = 0.5:
        // 0.375·10 + 0.375·10 = 7.5. The corner vertex (5,-5) gives the lowest y, which RectF
        // holds in top.
        RectF bounds = buildPaths(root).get(0).bounds();
        assertEquals(-5, bounds.top, 0);
        assertEquals(7.5f, bounds.bottom, 0.05f);
        // A second shape is a sibling in the traced tree.
        root.siblingPath = outline(new int[]{curve.cornerTag}, 0, 0, 30, 20, 20, 20);
        // A node reached through siblingPath becomes its own Path, so the list holds two.
        assertEquals(2, buildPaths(root).size());
    }

    @Test
    public void releasedProcesserDropsQueuedMessages() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        // prepare only reports half progress, which queues a message for the listener. run counts
        // down after the real run, so the latch shows the background work is over.
        BaseProcesser processer = new EdgeProcesser(null, null) {
            public void prepare(Config config) { notifyProgress(0.5f); }
            public void run() { super.run(); ran.countDown(); }
            public JSONObject saveState() { return null; }
        };
        processer.start(new Config(), new BaseProcesser.ProcessListener() {
            public void onProgress(float progress) { }
            public void onFinished() { }
        });
        // Ten seconds bound the wait, and the assertion fails if run never finished.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        processer.release();
        // There is no assertion after this. The code passes only if running the queued messages
        // after release throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fillWithAnEmptyLinesFieldEndsQuietly() throws Exception {
        // A fully black 20x20 PNG in a temp file, the picture prepare reads from config.path.
        File png = File.createTempFile("fill", ".png");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FillProcesser fill = new FillProcesser(null, null);
        // etLinesMM is private and empty outside the screen. A fresh EditText with no text is put
        // there, so prepare reads an empty lines value and must return without throwing.
        Field field = FillProcesser.class.getDeclaredField("etLinesMM");
        field.setAccessible(true);
        field.set(fill, new EditText(RuntimeEnvironment.getApplication()));
        Config config = new Config();
        config.path = png.getPath();
        fill.prepare(config);
    }
}
