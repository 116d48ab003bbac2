package com.renneria.kenjoycnc.drawTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renneria.kenjoycnc.AppRunner;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.SurfaceShadow;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.CharItem;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFont;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFontActivity;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;
import com.renneria.kenjoycnc.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * File tab Draw: shapes on the board exported as G-code, undo and clear; page settings with a
 * font, note pages, a missing glyph, note export; saving the note's text. Views draw on their
 * own threads into SurfaceShadow's surfaces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class DrawToolsActivityTest {
    private static final Pattern MOVE = Pattern.compile("^G([01]) X(-?[0-9.]+)Y(-?[0-9.]+)", Pattern.MULTILINE);
    private final ActivityController<DrawToolsActivity> controller = Robolectric.buildActivity(DrawToolsActivity.class);

    @After
    public void destroy() {
        // Ends the views' drawing threads with their surfaces.
        long t = System.currentTimeMillis(); controller.destroy(); System.out.println("P6 destroy " + (System.currentTimeMillis() - t));
    }

    /** Runs the main looper until cond holds or the app's executor is idle, for at most 5 s. */
    private static boolean waitFor(Callable<Boolean> cond) throws Exception {
        System.out.println("P6 wait " + new Throwable().getStackTrace()[1]);
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (cond.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static void settle() throws Exception {
        long t = System.currentTimeMillis(); waitFor(() -> RenneriaCNCApp.executor.getActiveCount() == 0 && RenneriaCNCApp.executor.getQueue().isEmpty()); System.out.println("P6 settle " + (System.currentTimeMillis() - t) + " " + RenneriaCNCApp.executor.getActiveCount());
    }

    private static void drag(View view, float... points) {
        for (int i = 0; i <= points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            int at = Math.min(i, points.length - 2);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points[at], points[at + 1], 0));
        }
    }

    /** True once the board's last frame shows colour at x, y. */
    private static boolean shows(View board, int x, int y, int color) throws Exception {
        SurfaceShadow surface = Shadow.extract(board);
        long t = System.currentTimeMillis(); boolean b = waitFor(() -> surface.frame() != null && surface.frame().getPixel(x, y) == color); System.out.println("P6 shows " + (System.currentTimeMillis() - t)); return b;
    }

    /** Presses Save and send on the export dialog; returns the G-code of the file handed back. */
    private static String saveAndSend(Activity activity) throws Exception {
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveAndSend).performClick();
        long t = System.currentTimeMillis(); assertTrue(waitFor(activity::isFinishing)); System.out.println("P6 fin " + (System.currentTimeMillis() - t));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(shadowOf(activity).getResultIntent().getStringExtra("gcode_file"));
        return new String(Files.readAllBytes(file.toPath()), "utf-8");
    }

    /** {G, x, y} of every X/Y move. */
    private static List<float[]> moves(String gcode) {
        List<float[]> moves = new ArrayList<>();
        Matcher m = MOVE.matcher(gcode);
        while (m.find()) {
            moves.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3))});
        }
        return moves;
    }

    @Test
    public void boardShapesExportUndoAndClear() throws Exception {
        long t0 = System.currentTimeMillis(); Activity main = new AppRunner().launch(); System.out.println("P6 launch " + (System.currentTimeMillis() - t0));
        main.findViewById(R.id.buttonDraw).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawToolsActivity.class.getName(), intent.getComponent().getClassName());
        DrawToolsActivity draw = controller.newIntent(intent).setup().get();
        View board = draw.findViewById(R.id.paintBoard);
        Spinner shapes = (Spinner) draw.findViewById(R.id.spinnerDrawType);

        // A stroke shows on the board; cleared, it is gone and nothing is left to export.
        drag(board, 40, 40, 120, 40, 120, 120);
        assertTrue(shows(board, 120, 80, Color.BLACK));
        draw.findViewById(R.id.buttonClear).performClick();
        assertTrue(shows(board, 120, 80, Color.WHITE));
        draw.findViewById(R.id.buttonBoardExport).performClick();
        assertEquals(draw.getString(R.string.draw_nothing_to_export), ShadowToast.getTextOfLatestToast());

        // The stroke again, a rectangle, and a line that is undone.
        drag(board, 40, 40, 120, 40, 120, 120);
        shapes.setSelection(1);
        settle();
        drag(board, 200, 200, 280, 260);
        shapes.setSelection(7);
        settle();
        drag(board, 0, 0, 300, 300);
        assertTrue(shows(board, 150, 150, Color.BLACK));
        draw.findViewById(R.id.buttonUndo).performClick();
        assertTrue(shows(board, 150, 150, Color.WHITE));
        draw.findViewById(R.id.buttonBoardExport).performClick();
        String gcode = saveAndSend(draw);

        // Moves follow them, with the origin at the board's centre, y up and pixels made mm.
        float mm = 25.4f / draw.getResources().getDisplayMetrics().xdpi, w = board.getWidth() / 2f, h = board.getHeight() / 2f;
        float[][] pixels = {{0, 40, 40}, {1, 120, 40}, {1, 120, 120}, {0, 200, 200}, {1, 280, 200},
                {1, 280, 260}, {1, 200, 260}, {1, 200, 200}, {0, w, h}};
        List<float[]> moves = moves(gcode);
        assertEquals(gcode, pixels.length, moves.size());
        for (int i = 0; i < pixels.length; i++) {
            float[] expected = {pixels[i][0], (pixels[i][1] - w) * mm, (h - pixels[i][2]) * mm};
            for (int j = 0; j < 3; j++) {
                assertEquals(gcode, expected[j], moves.get(i)[j], 0.001f);
            }
        }

        System.out.println("P6 end " + (System.currentTimeMillis() - t0));
        // The file goes back to the File tab.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        String name = new File(shadowOf(draw).getResultIntent().getStringExtra("gcode_file")).getName();
        assertEquals(name, ((TextView) main.findViewById(R.id.textViewFileName)).getText().toString());
    }

    @Test
    public void shapesFollowTheDrag() throws Exception {
        DrawToolsActivity draw = controller.setup().get();
        PaintView board = (PaintView) draw.findViewById(R.id.paintBoard);
        Spinner shapes = (Spinner) draw.findViewById(R.id.spinnerDrawType);
        // From (150, 150): 40 px right, then to (120, 190), 50 px away and turned 127 degrees.
        for (int type = 1; type <= 7; type++) {
            shapes.setSelection(type);
            settle();
            drag(board, 150, 150, 190, 150, 120, 190);
        }
        List<Path> paths = board.getPaths();
        // Rectangle: the corners of the drag, dragged left.
        assertEquals("[150.0, 150.0, 120.0, 150.0, 120.0, 190.0, 150.0, 190.0, 150.0, 150.0]", Arrays.toString(paths.get(0).toArray()));
        // Circle, triangle, hexagon, star: around the start, vertex 0 turned from +x with the drag.
        float[][] radii = {{50}, {50}, {50}, {25, 50}};
        for (int s = 0; s < 4; s++) {
            float[] p = paths.get(s + 1).toArray(), r = radii[s];
            for (int i = 0; i < p.length; i += 2) {
                assertEquals(r[i / 2 % r.length], Math.hypot(p[i] - 150, p[i + 1] - 150), 0.01);
            }
            if (s > 0) {
                assertEquals(new int[]{8, 14, 22}[s - 1], p.length);
                assertEquals(150 - 0.6f * r[0], p[0], 0.01);
                assertEquals(150 + 0.8f * r[0], p[1], 0.01);
            }
        }
        // Corkscrew and line end where the finger lifts.
        for (int s = 5; s < 7; s++) {
            float[] p = paths.get(s).toArray();
            assertEquals(120, p[p.length - 2], 1);
            assertEquals(190, p[p.length - 1], 1);
        }
        assertEquals(4, paths.get(6).toArray().length);
    }

    /** Saves a font with only 'a', a 60 x 60 square standing on its baseline; returns its file. */
    private static String squareFont() {
        GcodeFont font = new GcodeFont();
        font.fileName = "square.gfont";
        font.name = "Square";
        CharItem a = new CharItem('a');
        a.points = new float[]{-30, 0, 30, 0, 30, -60, -30, -60, -30, 0};
        a.commands = new byte[]{0, 1, 1, 1, 1};
        font.addChar(a);
        assertTrue(font.saveToFile(null));
        return font.fileName;
    }

    /** 100 x 65 mm, 10 mm margins and lines (4 lines), font size 100 (6 mm squares), 1 mm space. */
    private static String[] card(String font) {
        return new String[]{"card", "100", "65", "10", "10", "10", "10", "10", "100", "1"};
    }

    private static String text(String head, int count) {
        char[] a = new char[count];
        Arrays.fill(a, 'a');
        return head + new String(a);
    }

    /** Edits the note's text and presses Preview. */
    private static void preview(Activity draw, String text) {
        draw.findViewById(R.id.buttonWord).performClick();
        ((EditText) draw.findViewById(R.id.noteEditText)).setText(text);
        draw.findViewById(R.id.buttonPreview).performClick();
    }

    /** Page settings with the card filled in and font chosen; Save pressed. */
    private static PageSettingsDialog savePage(Intent intent, String name, String font) {
        PageSettingsDialog page = Robolectric.buildActivity(PageSettingsDialog.class, intent).setup().get();
        int[] fields = {R.id.editTextName, R.id.editTextPageWidth, R.id.editTextPageHeight, R.id.editTextLeftGap,
                R.id.editTextRightGap, R.id.editTextTopGap, R.id.editTextDownGap, R.id.editTextLineGap,
                R.id.editTextFontSize, R.id.editTextSpace};
        String[] values = {name, "100", "65", "10", "10", "10", "10", "10", "100", "1"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) page.findViewById(fields[i])).setText(values[i]);
        }
        if (font != null) {
            page.findViewById(R.id.buttonBrowseFont).performClick();
            Intent fonts = shadowOf(page).getNextStartedActivity();
            assertEquals(GcodeFontActivity.class.getName(), fonts.getComponent().getClassName());
            assertEquals(1, fonts.getIntExtra("type", 0));
            shadowOf(page).receiveResult(fonts, Activity.RESULT_OK, new Intent().putExtra("fontFileName", new String[]{font}));
        }
        page.findViewById(R.id.buttonSave).performClick();
        return page;
    }

    @Test
    public void notePagesPreviewAndExport() throws Exception {
        String font = squareFont();
        DrawToolsActivity draw = controller.setup().get();
        draw.findViewById(R.id.radioNote).performClick();
        preview(draw, text("", 60));

        // No page yet: page settings open; the layout is kept with the font chosen there.
        Intent pageIntent = shadowOf(draw).getNextStartedActivity();
        assertEquals(PageSettingsDialog.class.getName(), pageIntent.getComponent().getClassName());
        PageSettingsDialog page = savePage(pageIntent, "card", font);
        assertTrue(page.isFinishing());
        assertTrue(RenneriaCNCApp.getInstance().readFile("NoteSettings").contains("\"card\""));
        shadowOf(draw).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());

        // The preview draws the page: 44 glyphs of 60 fit, the rest go to the next page.
        View next = draw.findViewById(R.id.buttonNextPage), prev = draw.findViewById(R.id.buttonPrePage);
        assertTrue(waitFor(next::isShown));
        assertFalse(prev.isShown());
        next.performClick();
        assertTrue(waitFor(prev::isShown));
        assertFalse(next.isShown());
        prev.performClick();
        assertTrue(waitFor(() -> !prev.isShown() && next.isShown()));

        // A glyph the font lacks leads to the font screen to enter it.
        preview(draw, "ab a");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent enter = shadowOf(draw).getNextStartedActivity();
        assertEquals(GcodeFontActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals(2, enter.getIntExtra("type", 0));
        assertEquals("b", enter.getStringExtra("chars"));

        // The second page exported: its 16 squares inside the margins, y up.
        preview(draw, text("", 60));
        assertTrue(waitFor(next::isShown));
        next.performClick();
        assertTrue(waitFor(prev::isShown));
        draw.findViewById(R.id.buttonExport).performClick();
        String g = saveAndSend(draw); System.out.println("P6 GCODE\n" + g); List<float[]> moves = moves(g);
        int rapids = 0;
        for (float[] move : moves.subList(0, moves.size() - 1)) {
            assertTrue(move[1] >= 9.99f && move[1] <= 90.01f && move[2] <= -9.99f && move[2] >= -55.01f);
            rapids += move[0] == 0 ? 1 : 0;
        }
        assertEquals(16, rapids);
    }

    @Test
    public void pageLayoutRules() throws Exception {
        DrawToolsActivity draw = controller.setup().get();
        draw.findViewById(R.id.radioNote).performClick();
        PageInfo card = new PageInfo();
        card.pageWidth = 100;
        card.pageHeight = 65;
        card.leftGap = card.rightGap = card.topGap = card.bottomGap = card.lineGap = 10;
        card.fontSize = 100;
        card.space = 1;
        card.fontPath = new String[]{squareFont()};
        // A space (a third of a line), a new line, a line wrapped at the right margin, and a
        // glyph past the last line that goes to the next page.
        preview(draw, text("a a\n", 12) + "\na\na");
        Intent asked = shadowOf(draw).getNextStartedActivity();
        shadowOf(draw).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("pageInfo", card));
        View next = draw.findViewById(R.id.buttonNextPage);
        assertTrue(waitFor(next::isShown));

        // Squares' lower left corners in mm: x from the left margin, on the baseline 3/4 down a line.
        List<String> expected = new ArrayList<>(Arrays.asList("10.00,17.50", "20.33,17.50"));
        for (int i = 0; i < 11; i++) {
            expected.add(String.format("%.2f,27.50", 10f + 7 * i));
        }
        expected.addAll(Arrays.asList("10.00,37.50", "10.00,47.50"));
        NotePreview preview = (NotePreview) ((ViewGroup) draw.findViewById(R.id.notePreview)).getChildAt(0);
        assertEquals(expected, corners(preview.getPaths()));
        next.performClick();
        assertTrue(waitFor(() -> !next.isShown()));
        assertEquals(Arrays.asList("10.00,17.50"), corners(preview.getPaths()));
    }

    private static List<String> corners(List<Path> paths) {
        List<String> corners = new ArrayList<>();
        for (Path p : paths) {
            android.graphics.RectF r = p.bounds();
            corners.add(String.format("%.2f,%.2f", r.left, -r.top));
        }
        return corners;
    }

    @Test
    public void noteTextIsSavedAndEmptyNameRefused() throws Exception {
        DrawToolsActivity draw = controller.setup().get();
        draw.findViewById(R.id.radioNote).performClick();
        ((EditText) draw.findViewById(R.id.noteEditText)).setText("milk\neggs");
        draw.findViewById(R.id.buttonSaveNote).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.etName);
        name.setText("");
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(draw.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("shopping");
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(waitFor(() -> !dialog.isShowing()));
        File note = new File(Utils.getNoteDir(), "shopping.txt");
        assertEquals("milk\neggs", new String(Files.readAllBytes(note.toPath()), "utf-8"));
    }
}
