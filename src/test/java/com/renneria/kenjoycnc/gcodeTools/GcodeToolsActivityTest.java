/*
 * Drives the G-code tools screen end to end under Robolectric by clicking buttons and passing
 * results between real activities with receiveResult. The main looper is pumped while background
 * work runs. The helpers chain in order: start opens the screen, browse and threshold answer the
 * activities it launched, update picks a type and waits for the progress dialog before parsing the
 * size, and exportDialog and save fill the export dialog and read back the written file. Sizes are
 * checked as pixel counts times MM, and G-code bounds through the MOVE pattern. Pictures, SVG and
 * PDF files go to Robolectric's storage directories.
 */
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
import android.view.View;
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
import com.renneria.kenjoycnc.math.Vector3;
import com.yancy.gallerypick.activity.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * File tab Create: a picture (gallery, camera, PDF page) through the threshold screen, or an SVG
 * file; each type in the preview with its size; typed width, rotate, origin; export profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class GcodeToolsActivityTest {
    /**
     * 25.4 mm per inch over the dots per inch, so 399 px is about 34.0 mm.
     */
    private static final float MM = 25.4f / 298; // a picture pixel at the default dpi
    /**
     * Captures the two size tokens as they appear in the info text; update parses them with
     * Float.parseFloat.
     */
    private static final Pattern SIZE = Pattern.compile("Size (\\S+) x (\\S+) mm");
    /**
     * Only lines that begin with G0 or G1 followed directly by X then Y match. MULTILINE lets ^
     * match at each line start, so Z moves and M commands are skipped.
     */
    private static final Pattern MOVE = Pattern.compile("^G[01] X(-?[0-9.]+)Y(-?[0-9.]+)", Pattern.MULTILINE);
    /**
     * The viewBox units equal millimetres, so the square is 10 by 10 mm.
     */
    private static final String SQUARE = "<svg xmlns='http://www.w3.org/2000/svg' width='10mm' height='10mm' viewBox='0 0 10 10'><rect width='10' height='10'/></svg>";

    /** Runs the main looper while background work goes on, until done. */
    private static void until(Callable<Boolean> done) throws Exception {
        // At most 3000 rounds of a 10 ms sleep plus 10 ms of looper time. The sleep lets
        // background threads advance, and the idle runs whatever they posted to the main thread.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Fails here if the condition never became true within the rounds.
        assertTrue(done.call());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the drawers' delays
    }

    /** A 400x300 PNG, white with a gray (100) 200x100 rectangle at (100, 100). */
    private static File picture(File dir, String name) throws Exception {
        // The target directory is created first, since it may not exist in the test's storage.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(100, 100, 100));
        // Right and bottom are exclusive, so the rectangle covers x 100..299 and y 100..199: 200
        // by 100 pixels, the Outline size expected later.
        new Canvas(bitmap).drawRect(100, 100, 300, 200, paint);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static GcodeToolsActivity start(Intent intent) throws Exception {
        // A null intent is replaced by a plain explicit one. setup runs create, start and resume,
        // and the idle runs what startup posted.
        GcodeToolsActivity tools = Robolectric.buildActivity(GcodeToolsActivity.class, intent != null ? intent
                : new Intent(RuntimeEnvironment.getApplication(), GcodeToolsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return tools;
    }

    /** Picks the row named name in the file browser the tools opened. */
    private static void browse(GcodeToolsActivity tools, String name) throws Exception {
        // The intent the tools screen started for a result is replayed into a real
        // FileBrowserDialog, so the list and result come from the browser's own code.
        Intent intent = shadowOf(tools).getNextStartedActivityForResult().intent;
        FileBrowserDialog browser = Robolectric.buildActivity(FileBrowserDialog.class, intent).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.listViewBrowserFiles);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared to the bare name. With no match nothing is clicked, and
            // whatever result the browser holds is passed on.
            if (list.getAdapter().getItem(i).equals(name)) list.performItemClick(null, i, i);
        }
        // Sends the browser's result code and intent to the tools screen's result handling.
        shadowOf(tools).receiveResult(intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /** A new tools screen with square.svg picked in the file browser. */
    private static GcodeToolsActivity square() throws Exception {
        // The file goes to the root of external storage, where the browser lists it.
        FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "square.svg"));
        writer.write(SQUARE);
        writer.close();
        GcodeToolsActivity tools = start(null);
        tools.clickSvg(null);
        browse(tools, "square.svg");
        return tools;
    }

    /** The threshold screen the tools opened for path: bar dragged to drag (unless < 0), Done. */
    private static ThreshouldActivity threshold(GcodeToolsActivity tools, String path, int drag) throws Exception {
        Intent intent = shadowOf(tools).getNextStartedActivityForResult().intent;
        // The threshold screen must be opened for the chosen picture, or this fails at once.
        assertEquals(path, intent.getStringExtra("filePath"));
        final ThreshouldActivity screen = Robolectric.buildActivity(ThreshouldActivity.class, intent).setup().get();
        // The progress bar is gone once the picture is processed. It is waited for after opening
        // and again after each drag.
        Callable<Boolean> shown = () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE;
        until(shown);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekBarBin);
        if (drag >= 0) {
            bar.setProgress(drag);
            // Setting progress alone does not recompute, so the handler for lifting the finger is
            // called.
            screen.onStopTrackingTouch(bar);
            until(shown);
        }
        screen.clickDone(null);
        // Done sets the result that is handed back to the tools screen.
        shadowOf(tools).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /** Chooses the type, presses Update; the {width, height} of the info text. */
    private static float[] update(GcodeToolsActivity tools, String type) throws Exception {
        Spinner types = (Spinner) tools.findViewById(R.id.spinnerTypes);
        // A null type, or one not in the spinner, leaves the current selection.
        for (int i = 0; type != null && i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).equals(type)) types.setSelection(i);
        }
        // Lets the selection listener run before Update is pressed.
        ShadowLooper.idleMainLooper();
        tools.findViewById(R.id.btnUpdate).performClick();
        // The newest dialog after the click is taken as the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        until(() -> !progress.isShowing());
        Matcher m = SIZE.matcher(((TextView) tools.findViewById(R.id.textViewInfo)).getText());
        // Fails if the info text has no size line.
        assertTrue(m.find());
        return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))};
    }

    /** Next step, profile; the export dialog showing it. */
    private static Dialog exportDialog(GcodeToolsActivity tools, int profile) {
        tools.findViewById(R.id.btnNextStep).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerSettings)).setSelection(profile);
        // Lets the profile selection fill the dialog's fields before they are read or edited.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Next step, profile, file name, Save or Save and send; the G-code written. */
    private static String export(GcodeToolsActivity tools, int profile, String name, int button) throws Exception {
        return save(exportDialog(tools, profile), name, button);
    }

    /** File name, Save or Save and send in the export dialog; the G-code written. */
    private static String save(Dialog dialog, String name, int button) throws Exception {
        ((EditText) dialog.findViewById(R.id.editTextFileName)).setText(name);
        dialog.findViewById(button).performClick();
        // The dialog closes once the file is written, so the read below sees the whole file.
        until(() -> !dialog.isShowing());
        // Export files are read from gcode/<name>.gcode under the app's files directory, as UTF-8.
        return new String(Files.readAllBytes(new File(RenneriaCNCApp.getAppContext().getFilesDir(), "gcode/" + name + ".gcode").toPath()), "utf-8");
    }

    /** {minX, minY, maxX, maxY} of the X/Y moves before the return to 0,0. */
    private static float[] extents(String gcode) {
        // Starts inverted, so the first move sets all four bounds.
        float[] e = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Text from the last "G0 X0Y0" on is cut off, so the return home does not widen the
        // bounds. G-code without that line makes lastIndexOf return -1, and substring throws.
        Matcher m = MOVE.matcher(gcode.substring(0, gcode.lastIndexOf("G0 X0Y0")));
        while (m.find()) {
            float x = Float.parseFloat(m.group(1)), y = Float.parseFloat(m.group(2));
            // For example, moves (1,-2) then (3,4) give {1, -2, 3, 4}.
            e = new float[]{Math.min(e[0], x), Math.min(e[1], y), Math.max(e[2], x), Math.max(e[3], y)};
        }
        return e;
    }

    @Test
    public void galleryPictureThresholdAndEveryPictureType() throws Exception {
        // The public Pictures directory is where the gallery looks for pictures here.
        File png = picture(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "rect.png");
        GcodeToolsActivity tools = start(null);

        // The gallery shows the picture's thumbnail; a tap chooses it.
        tools.clickChoosePicture(null);
        // The gallery is started without a result. visible() lays out its grid, which
        // getChildAt(0) needs.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(tools).getNextStartedActivity()).setup().visible().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.gallery_item_image);
        // Thumbnails load in the background, so the grid item is tapped only after one has
        // appeared.
        until(() -> thumb.getDrawable() != null);
        grid.performItemClick(null, 0, 0);
        assertTrue(gallery.isFinishing());

        // Bar at 0: Otsu picks the middle of the gap between gray 100 and white; gray shows black.
        ThreshouldActivity screen = threshold(tools, png.getPath(), 0);
        // (100 + 255) / 2 = 177.5, returned as 178 in the "threshould" extra.
        assertEquals(178, shadowOf(screen).getResultIntent().getIntExtra("threshould", 0));
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // (200, 150) lies inside the gray rectangle and (50, 50) outside it.
        assertEquals(Color.BLACK, shown.getPixel(200, 150));
        assertEquals(Color.WHITE, shown.getPixel(50, 50));

        // {type, width, height} in pixels: the whole picture in waves, the rectangle's middle
        // line, its outline and its fill (rows 3 px apart, closed one pixel past the end).
        Object[][] types = {{"Squiggle", 399, 288}, {"Single line", 99, 0}, {"Outline", 200, 100}, {"Fill", 201, 96}};
        // Each type is chosen in turn on the same picture. For Outline, 200 px × MM ≈ 17.05 mm,
        // within 0.1 mm.
        for (Object[] t : types) {
            float[] size = update(tools, (String) t[0]);
            assertEquals((String) t[0], (int) t[1] * MM, size[0], 0.1f);
            assertEquals((String) t[0], (int) t[2] * MM, size[1], 0.1f);
        }
    }

    @Test
    public void photoTypedWidthRotateOriginAndExportProfiles() throws Exception {
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "Gallery/Pictures"), "photo.png");
        // The main screen starts the tools for a result, so the tools' final result can be
        // delivered back to it.
        Activity main = new AppRunner().launch();
        main.findViewById(R.id.btnCreate).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        GcodeToolsActivity tools = start(intent);
        tools.clickPhoto(null);
        Robolectric.buildActivity(GalleryActivity.class, shadowOf(tools).getNextStartedActivity()).setup();
        // Threshold 150 sits between gray 100 and white, so the rectangle stays dark.
        threshold(tools, photo.getPath(), 150);

        // A first Outline at the picture's own size, before a width is typed.
        update(tools, "Outline");
        ((EditText) tools.findViewById(R.id.editTextValue)).setText("34.1");
        // The type stays Outline and the 2:1 rectangle keeps its shape: 34.1 / 2 = 17.05.
        float[] size = update(tools, null);
        // Traced again from the picture decoded at twice its size.
        assertEquals(34.1f, size[0], 0.2f);
        assertEquals(17.05f, size[1], 0.2f);

        // A quarter turn, origin at the centre.
        tools.findViewById(R.id.btnRotate).performClick();
        ((Spinner) tools.findViewById(R.id.spinnerAnchor)).setSelection(4);
        // Lets the rotation and anchor choice take effect before export.
        ShadowLooper.idleMainLooper();

        // Save with the laser profile keeps the screen; then Save and send with CNC.
        String laser = export(tools, 1, "rect_laser", R.id.btnSave);
        // Save keeps the tools screen open; Save and send later finishes it.
        assertFalse(tools.isFinishing());
        assertTrue(laser, laser.startsWith("G21\r\nG90\r\nS1000\r\nF1000\r\nG0 Z0\r\nM5\r\nG0 X"));
        assertTrue(laser, laser.contains("M3S1000\r\nG1 X") && laser.contains(" F300\r\n") && laser.endsWith("M5\r\nG0 X0Y0\r\n"));
        String cnc = export(tools, 2, "rect_cnc", R.id.btnSaveAndSend);
        assertTrue(cnc, cnc.startsWith("G21\r\nG90\r\nS1000\r\nF300\r\nM3S1000\r\nG0 Z2.0\r\nG1 Z0 F50\r\nG0 Z2.0\r\nG0 X"));
        assertTrue(cnc, cnc.contains("G0 Z0\r\nG1 Z-2.0 F50\r\nG1 X") && cnc.endsWith("M5\r\nG0 X0Y0\r\n"));
        for (String gcode : new String[]{laser, cnc}) {
            float[] e = extents(gcode);
            // After the quarter turn, width and height swap, and the centre origin splits each
            // evenly: x spans ±17.05 / 2 and y spans ±34.1 / 2.
            float[] expected = {-size[1] / 2, -size[0] / 2, size[1] / 2, size[0] / 2};
            for (int i = 0; i < 4; i++) assertEquals(gcode, expected[i], e[i], 0.1f);
        }

        // The File tab shows the file.
        assertTrue(tools.isFinishing());
        // The tools' result reaches the main screen as RESULT_OK, which shows the saved file's
        // name.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(tools).getResultIntent());
        assertEquals("rect_cnc.gcode", ((TextView) main.findViewById(R.id.textViewFileName)).getText().toString());
    }

    // First in JUnit's order, so the tools screen's number format is made in this locale.
    @Test
    @Config(qualifiers = "de")
    public void commaDecimalSizeFieldReadBackOnUpdate() throws Exception {
        GcodeToolsActivity tools = square();
        ShadowLooper.idleMainLooper();
        // A first Update is waited on without reading the info text. Its result fills the size
        // field in the locale's format.
        tools.findViewById(R.id.btnUpdate).performClick();
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Update again reads the width the result put in the size field.
        float[] size = update(tools, null);
        // The 10 mm square keeps its size after the field is read back from a comma decimal.
        assertEquals(10, size[0], 0.01f);
        assertEquals(10, size[1], 0.01f);
    }

    @Test
    public void svgThenPdfPictureTakesThePictureType() throws Exception {
        GcodeToolsActivity tools = square();
        update(tools, "SVG");
        File pdf = new File(Environment.getExternalStorageDirectory(), "page.pdf");
        // An empty file is enough for the browser to list it.
        new FileWriter(pdf).close();
        tools.clickChoosePdf(null);
        browse(tools, "page.pdf");

        // The file gone before the PDF screen opens it: the screen closes, cancelled.
        Intent intent = shadowOf(tools).getNextStartedActivityForResult().intent;
        // The file is deleted after the intent was sent but before the PDF screen builds.
        pdf.delete();
        PDFOptionActivity pdfScreen = Robolectric.buildActivity(PDFOptionActivity.class, intent).setup().get();
        assertTrue(pdfScreen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pdfScreen).getResultCode());

        // A page picture in its place: the first picture type, Squiggle, makes its paths.
        File page = picture(tools.getCacheDir(), "PdfPage1.jpg");
        // The page picture path comes back under "image_file", the extra the tools read a rendered
        // page from.
        shadowOf(tools).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("image_file", page.getPath()));
        threshold(tools, page.getPath(), -1);
        // 399 px × MM ≈ 34.0 mm, the Squiggle width seen on the same picture before.
        assertEquals(399 * MM, update(tools, null)[0], 0.1f);

        // Unreadable saved profiles give the three defaults.
        FileWriter json = new FileWriter(new File(tools.getFilesDir(), "ExportSettings.json"));
        // A truncated JSON array that cannot be parsed.
        json.write("[{");
        json.close();
        // Three profiles remain, so the unreadable file did not add or remove any.
        assertEquals(3, ((Spinner) exportDialog(tools, 0).findViewById(R.id.spinnerSettings)).getCount());
    }

    @Test
    public void horizontalDragPansAlongXOnly() {
        PreviewView preview = new PreviewView(RuntimeEnvironment.getApplication());
        // The finger 10 px to the right, at the default rotation and scale.
        preview.onScroll(null, null, -10, 0);
        // cameraPosition is private and read through ReflectionHelpers.
        Vector3 camera = ReflectionHelpers.getField(preview, "cameraPosition");
        // A scroll of -10 px moves the camera x by -10, so one pixel is one unit at the default
        // scale, while y and z stay put.
        assertEquals(-10, camera.x, 0.001f);
        assertEquals(0, camera.y, 0.001f);
        assertEquals(1.5f, camera.z, 0.001f);
    }

    @Test
    public void typedFeedRateAndPowerReachTheGcodeAndTheSavedProfile() throws Exception {
        GcodeToolsActivity tools = square();
        update(tools, "SVG");

        // Laser profile, feed rate 1234 and power 555 typed, Save.
        Dialog dialog = exportDialog(tools, 1);
        ((EditText) dialog.findViewById(R.id.editTextFeedRate)).setText("1234");
        ((EditText) dialog.findViewById(R.id.editTextPower)).setText("555");
        String gcode = save(dialog, "typed", R.id.btnSave);
        // The typed power is in the header S word and in M3 when the tool turns on, and the typed
        // feed rate in the F word.
        assertTrue(gcode, gcode.startsWith("G21\r\nG90\r\nS555\r\nF1234\r\n") && gcode.contains("M3S555\r\n"));

        // The dialog opened again shows the typed values on that profile.
        Dialog again = exportDialog(tools, 1);
        // Reopening on the same profile shows the typed values, so they were saved with that
        // profile.
        assertEquals("1234", ((EditText) again.findViewById(R.id.editTextFeedRate)).getText().toString());
        assertEquals("555", ((EditText) again.findViewById(R.id.editTextPower)).getText().toString());
    }

    @Test
    public void pdfPageThenSvgFileExportedWithTheDrawProfile() throws Exception {
        GcodeToolsActivity tools = start(null);
        File pdf = new File(Environment.getExternalStorageDirectory(), "page.pdf");
        new FileWriter(pdf).close();
        tools.clickChoosePdf(null);
        browse(tools, "page.pdf");

        // PdfRenderer cannot open a file under Robolectric: the page the PDF screen renders is
        // handed back as the picture it writes.
        ShadowActivity.IntentForResult pdfScreen = shadowOf(tools).getNextStartedActivityForResult();
        assertEquals(PDFOptionActivity.class.getName(), pdfScreen.intent.getComponent().getClassName());
        // The PDF screen gets the absolute file path in the "file" extra.
        assertEquals(pdf.getAbsolutePath(), pdfScreen.intent.getStringExtra("file"));
        File page = picture(tools.getCacheDir(), "PdfPage1.jpg");
        shadowOf(tools).receiveResult(pdfScreen.intent, Activity.RESULT_OK, new Intent().putExtra("image_file", page.getPath()));
        threshold(tools, page.getPath(), -1);

        // The same rectangle as in the first picture test, so Fill is again 201 px wide.
        assertEquals(201 * MM, update(tools, "Fill")[0], 0.1f);

        // Then an SVG file: its only type.
        FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "frame.svg"));
        writer.write("<svg xmlns='http://www.w3.org/2000/svg' width='40mm' height='20mm' viewBox='0 0 40 20'>"
                + "<rect width='40' height='20'/><g transform='translate(10,5)'><path d='M0 0h10v10h-10z'/></g></svg>");
        writer.close();
        tools.clickSvg(null);
        browse(tools, "frame.svg");

        // An SVG file offers only its own type.
        assertEquals(1, ((Spinner) tools.findViewById(R.id.spinnerTypes)).getCount());
        float[] size = update(tools, "SVG");
        // The size comes from the 40 mm by 20 mm width and height attributes.
        assertEquals(40, size[0], 0.01f);
        assertEquals(20, size[1], 0.01f);

        String gcode = export(tools, 0, "frame", R.id.btnSaveAndSend);
        // Profile 0 dwells 0.1 s with G4 after turning the tool off at the start.
        assertTrue(gcode, gcode.startsWith("G21\r\nG90\r\nS1000\r\nF3000\r\nG0 Z0\r\nM5\r\nG4 P0.1\r\nG0 X"));
        assertTrue(gcode, gcode.contains("M3S1000\r\nG4 P0.1\r\nG1 X"));
        // The moves reach the corners of the frame and of the square, and nothing else: the
        // origin is at the top left (the first anchor), y up.
        TreeSet<String> corners = new TreeSet<>();
        Matcher m = MOVE.matcher(gcode.substring(0, gcode.lastIndexOf("G0 X0Y0")));
        while (m.find()) {
            float x = Float.parseFloat(m.group(1)), y = Float.parseFloat(m.group(2));
            // Every move lands on a whole millimetre within 0.01.
            assertTrue(gcode, Math.abs(x - Math.round(x)) + Math.abs(y - Math.round(y)) < 0.01f);
            corners.add(Math.round(x) + " " + Math.round(y));
        }
        // The inner square is moved by (10, 5) and is 10 units wide. With y flipped, its corners
        // are x 10..20 and y -5..-15.
        assertEquals(new TreeSet<>(Arrays.asList("0 0", "40 0", "40 -20", "0 -20", "10 -5", "20 -5", "20 -15", "10 -15")), corners);
    }
}
