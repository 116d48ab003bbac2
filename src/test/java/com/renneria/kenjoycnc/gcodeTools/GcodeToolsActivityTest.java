package com.renneria.kenjoycnc.gcodeTools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renneria.kenjoycnc.AppRunner;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.fileBrowser.FileBrowserDialog;
import com.yancy.gallerypick.activity.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * File tab Create: a picture (gallery, camera or PDF page) through the threshold screen, or an
 * SVG file; each type previewed with its size; typed width, rotate, origin; export with a profile.
 */
@RunWith(RobolectricTestRunner.class)
public class GcodeToolsActivityTest {
    private static final float MM = 25.4f / 298; // a picture pixel at the default dpi
    private static final Pattern SIZE = Pattern.compile("Size (\\S+) x (\\S+) mm, (\\S+) points");
    private static final Pattern MOVE = Pattern.compile("^G[01] X(-?[0-9.]+)Y(-?[0-9.]+)", Pattern.MULTILINE);

    /** Runs the main looper until the app's executor is idle and the drawer delays are over. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (RenneriaCNCApp.executor.getActiveCount() == 0 && RenneriaCNCApp.executor.getQueue().isEmpty()) {
                break;
            }
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** A 400x300 PNG, white with a gray (100) 200x100 rectangle at (100, 100). */
    private static File picture(File dir, String name) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(100, 100, 100));
        canvas.drawRect(100, 100, 300, 200, paint);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static GcodeToolsActivity start(Intent intent) throws Exception {
        GcodeToolsActivity tools = Robolectric.buildActivity(GcodeToolsActivity.class, intent).setup().get();
        settle();
        return tools;
    }

    private static GcodeToolsActivity start() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), GcodeToolsActivity.class));
    }

    /** Picks the row named name in the file browser the tools opened. */
    private static void browse(GcodeToolsActivity tools, String name) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(tools).getNextStartedActivityForResult();
        FileBrowserDialog browser = Robolectric.buildActivity(FileBrowserDialog.class, started.intent).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.listViewBrowserFiles);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(tools).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        settle();
    }

    /** Presses Done on the threshold screen the tools opened, after dragging the bar to drag (or not, when < 0). */
    private static ThreshouldActivity threshold(GcodeToolsActivity tools, String path, int drag) throws Exception {
        Intent intent = shadowOf(tools).getNextStartedActivityForResult().intent;
        assertEquals(path, intent.getStringExtra("filePath"));
        ThreshouldActivity screen = Robolectric.buildActivity(ThreshouldActivity.class, intent).setup().get();
        settle();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekBarBin);
        if (drag >= 0) {
            bar.setProgress(drag);
            screen.onStopTrackingTouch(bar);
            settle();
        }
        screen.clickDone(null);
        shadowOf(tools).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
        return screen;
    }

    /** Update, then the {width, height, points} the info text shows. */
    private static float[] update(GcodeToolsActivity tools) throws Exception {
        tools.findViewById(R.id.btnUpdate).performClick();
        settle();
        Matcher m = SIZE.matcher(((TextView) tools.findViewById(R.id.textViewInfo)).getText());
        assertTrue(m.matches());
        return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                Float.parseFloat(m.group(3).replace(",", ""))};
    }

    private static void type(GcodeToolsActivity tools, String label) throws Exception {
        Spinner types = (Spinner) tools.findViewById(R.id.spinnerTypes);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).equals(label)) {
                types.setSelection(i);
            }
        }
        settle();
        assertEquals(label, types.getSelectedItem());
    }

    /** Next step, profile, file name, Save or Save and send; the G-code written. */
    private static String export(GcodeToolsActivity tools, int profile, String name, int button) throws Exception {
        tools.findViewById(R.id.btnNextStep).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerSettings)).setSelection(profile);
        ((EditText) dialog.findViewById(R.id.editTextFileName)).setText(name);
        settle();
        dialog.findViewById(button).performClick();
        for (int i = 0; i < 50 && dialog.isShowing(); i++) {
            settle();
        }
        assertFalse(dialog.isShowing());
        return new String(Files.readAllBytes(new File(RenneriaCNCApp.getAppContext().getFilesDir(), "gcode/" + name + ".gcode").toPath()), "utf-8");
    }

    /** {minX, minY, maxX, maxY} of the X/Y moves before the return to 0,0. */
    private static float[] extents(String gcode) {
        float[] e = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Matcher m = MOVE.matcher(gcode.substring(0, gcode.lastIndexOf("G0 X0Y0")));
        while (m.find()) {
            float x = Float.parseFloat(m.group(1)), y = Float.parseFloat(m.group(2));
            e[0] = Math.min(e[0], x);
            e[1] = Math.min(e[1], y);
            e[2] = Math.max(e[2], x);
            e[3] = Math.max(e[3], y);
        }
        return e;
    }

    @Test
    public void galleryPictureThresholdAndEveryPictureType() throws Exception {
        File png = picture(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "rect.png");
        Activity main = new AppRunner().launch();
        main.findViewById(R.id.btnCreate).performClick();
        GcodeToolsActivity tools = start(shadowOf(main).getNextStartedActivityForResult().intent);

        tools.clickChoosePicture(null);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(tools).getNextStartedActivity()).setup().get();
        ((GridView) gallery.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
        assertTrue(gallery.isFinishing());

        // Bar at 0: Otsu picks the middle of the gap between gray 100 and white; gray shows black.
        ThreshouldActivity screen = threshold(tools, png.getPath(), 0);
        assertEquals(178, ((SeekBar) screen.findViewById(R.id.seekBarBin)).getProgress());
        assertEquals(178, shadowOf(screen).getResultIntent().getIntExtra("threshould", 0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(Color.BLACK, shown.getPixel(200, 150));
        assertEquals(Color.WHITE, shown.getPixel(50, 50));

        // {type, width, height} in mm: the whole picture in waves, the rectangle's middle line,
        // its outline and its fill (rows 3 px apart, closed one pixel past the end).
        Object[][] types = {{"Squiggle", 399 * MM, 288 * MM}, {"Single line", 99 * MM, 0f},
                {"Outline", 200 * MM, 100 * MM}, {"Fill", 201 * MM, 96 * MM}};
        for (Object[] t : types) {
            type(tools, (String) t[0]);
            float[] size = update(tools);
            assertEquals((String) t[0], (float) t[1], size[0], 0.1f);
            assertEquals((String) t[0], (float) t[2], size[1], 0.1f);
            assertTrue(size[2] > 1);
        }
    }

    @Test
    public void photoTypedWidthRotateOriginAndExportProfiles() throws Exception {
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "Gallery/Pictures"), "photo.png");
        Activity main = new AppRunner().launch();
        main.findViewById(R.id.btnCreate).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        GcodeToolsActivity tools = start(intent);
        tools.clickPhoto(null);
        Robolectric.buildActivity(GalleryActivity.class, shadowOf(tools).getNextStartedActivity()).setup();
        threshold(tools, photo.getPath(), 150);

        type(tools, "Outline");
        float[] size = update(tools);
        ((EditText) tools.findViewById(R.id.editTextValue)).setText("34.1");
        size = update(tools);
        assertEquals(34.1f, size[0], 0.1f);
        assertEquals(17.05f, size[1], 0.1f);

        // Rotated a quarter turn, origin at the centre.
        tools.findViewById(R.id.btnRotate).performClick();
        ((Spinner) tools.findViewById(R.id.spinnerAnchor)).setSelection(4);
        settle();

        // Save with the laser profile keeps the screen; Save and send with CNC hands the file back.
        String laser = export(tools, 1, "rect_laser", R.id.btnSave);
        assertFalse(tools.isFinishing());
        assertTrue(laser, laser.startsWith("G21\r\nG90\r\nS1000\r\nF1000\r\nG0 Z0\r\nM5\r\nG0 X"));
        assertTrue(laser, laser.contains("M3S1000\r\nG1 X") && laser.contains(" F300\r\n") && laser.endsWith("M5\r\nG0 X0Y0\r\n"));
        String cnc = export(tools, 2, "rect_cnc", R.id.btnSaveAndSend);
        assertTrue(cnc, cnc.startsWith("G21\r\nG90\r\nS1000\r\nF300\r\nM3S1000\r\nG0 Z2.0\r\nG1 Z0 F50\r\nG0 Z2.0\r\nG0 X"));
        assertTrue(cnc, cnc.contains("G0 Z0\r\nG1 Z-2.0 F50\r\nG1 X") && cnc.endsWith("M5\r\nG0 X0Y0\r\n"));
        for (String gcode : new String[]{laser, cnc}) {
            float[] e = extents(gcode);
            assertEquals(gcode, -size[1] / 2, e[0], 0.1f);
            assertEquals(gcode, size[1] / 2, e[2], 0.1f);
            assertEquals(gcode, -size[0] / 2, e[1], 0.1f);
            assertEquals(gcode, size[0] / 2, e[3], 0.1f);
        }

        // The File tab shows the file.
        assertTrue(tools.isFinishing());
        String file = shadowOf(tools).getResultIntent().getStringExtra("gcode_file");
        assertTrue(file.endsWith("rect_cnc.gcode"));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(tools).getResultIntent());
        assertEquals("rect_cnc.gcode", ((TextView) main.findViewById(R.id.textViewFileName)).getText().toString());
    }

    @Test
    public void svgFileExportedWithTheDrawProfile() throws Exception {
        File svg = new File(Environment.getExternalStorageDirectory(), "frame.svg");
        FileWriter writer = new FileWriter(svg);
        writer.write("<svg xmlns='http://www.w3.org/2000/svg' width='40mm' height='20mm' viewBox='0 0 40 20'>"
                + "<rect width='40' height='20'/><g transform='translate(10,5)'><path d='M0 0h10v10h-10z'/></g></svg>");
        writer.close();
        GcodeToolsActivity tools = start();
        tools.clickSvg(null);
        browse(tools, "frame.svg");

        assertEquals(1, ((Spinner) tools.findViewById(R.id.spinnerTypes)).getCount());
        float[] size = update(tools);
        assertEquals(40, size[0], 0.01f);
        assertEquals(20, size[1], 0.01f);

        String gcode = export(tools, 0, "frame", R.id.btnSaveAndSend);
        assertTrue(gcode, gcode.startsWith("G21\r\nG90\r\nS1000\r\nF3000\r\nG0 Z0\r\nM5\r\nG4 P0.1\r\nG0 X"));
        assertTrue(gcode, gcode.contains("M3S1000\r\nG4 P0.1\r\nG1 X"));
        // Every move is a corner of the frame or of the square (y up), and every corner is reached.
        float[][] corners = {{0, 0}, {40, 0}, {40, 20}, {0, 20}, {10, 5}, {20, 5}, {20, 15}, {10, 15}};
        List<float[]> reached = new ArrayList<>();
        Matcher m = MOVE.matcher(gcode.substring(0, gcode.lastIndexOf("G0 X0Y0")));
        while (m.find()) {
            float x = Float.parseFloat(m.group(1)), y = Float.parseFloat(m.group(2));
            boolean known = false;
            for (float[] c : corners) {
                if (Math.abs(c[0] - x) < 0.01f && Math.abs(c[1] - y) < 0.01f) {
                    known = true;
                    reached.add(c);
                }
            }
            assertTrue(gcode, known);
        }
        for (float[] c : corners) {
            assertTrue(gcode, reached.contains(c));
        }
    }

    @Test
    public void pdfPageGoesToTheThresholdScreen() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "page.pdf");
        new FileWriter(pdf).close();
        GcodeToolsActivity tools = start();
        tools.clickChoosePdf(null);
        browse(tools, "page.pdf");

        // PdfRenderer cannot open a file under Robolectric: the page the PDF screen would render
        // is handed back as a picture.
        ShadowActivity.IntentForResult pdfScreen = shadowOf(tools).getNextStartedActivityForResult();
        assertEquals(PDFOptionActivity.class.getName(), pdfScreen.intent.getComponent().getClassName());
        assertEquals(pdf.getAbsolutePath(), pdfScreen.intent.getStringExtra("file"));
        File page = picture(tools.getCacheDir(), "PdfPage1.png");
        shadowOf(tools).receiveResult(pdfScreen.intent, Activity.RESULT_OK, new Intent().putExtra("image_file", page.getPath()));
        threshold(tools, page.getPath(), -1);

        type(tools, "Fill");
        float[] size = update(tools);
        assertEquals(201 * MM, size[0], 0.1f);
    }
}
