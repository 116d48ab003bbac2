/*
 * Tests DrawToolsActivity and its page settings screen through Robolectric. SurfaceShadow keeps
 * the last frame drawn on the board and on the note preview, which draw on their own threads.
 * Tests act through clicks, synthetic touches and the intents of started activities. They wait
 * with waitFor, which pumps the main looper until a condition holds, or with settle, which waits
 * until the app's shared executor is idle. Exported G-code is read back from the file named in the
 * result intent, and moves reduces it to rounded X/Y moves for comparison. The single activity
 * controller is destroyed after each test so that no drawing thread outlives it.
 */
package com.renneria.kenjoycnc.drawTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renneria.kenjoycnc.AppRunner;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.SurfaceShadow;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.CharItem;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFont;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFontActivity;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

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
import org.robolectric.shadows.ShadowEnvironment;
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
 * File tab Draw: the board's shapes, undo, clear and export; page settings, note pages, a missing
 * glyph, note export; saving the note. Views draw on their own threads into SurfaceShadow's surfaces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class DrawToolsActivityTest {
    /**
     * Takes the G0/G1 digit and the X and Y numbers at the start of each line; MULTILINE lets ^
     * match after every newline. Y has to follow X's number with no space between them.
     */
    private static final Pattern MOVE = Pattern.compile("^G([01]) X(-?[0-9.]+)Y(-?[0-9.]+)", Pattern.MULTILINE);
    /**
     * One per test: some tests set it up directly, and one first gives it the intent the main
     * screen started.
     */
    private final ActivityController<DrawToolsActivity> controller = Robolectric.buildActivity(DrawToolsActivity.class);

    @After
    public void destroy() {
        // Ends the views' drawing threads with their surfaces.
        controller.destroy();
    }

    /** Runs the main looper until cond holds, for at most 5 s; then waits as a user reacts. */
    private static boolean waitFor(Callable<Boolean> cond) throws Exception {
        // 500 rounds of 10 ms idling plus a 10 ms sleep give at least 5 s.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (cond.call()) {
                Thread.sleep(50);
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static void settle() throws Exception {
        // Idle means no task running and none queued on the app's shared executor.
        waitFor(() -> RenneriaCNCApp.executor.getActiveCount() == 0 && RenneriaCNCApp.executor.getQueue().isEmpty());
    }

    private static void drag(View view, float... points) {
        // i runs one pair past the end, giving DOWN at the first point, MOVE at each later one and
        // an extra UP. With 40, 40, 120, 40, 120, 120 this sends DOWN(40, 40), MOVE(120, 40),
        // MOVE(120, 120), UP(120, 120).
        for (int i = 0; i <= points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            // At the UP step i equals points.length, so the last pair is reused.
            int at = Math.min(i, points.length - 2);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points[at], points[at + 1], 0));
        }
    }

    /** True once the board's last frame shows colour at x, y. */
    private static boolean shows(View board, int x, int y, int color) throws Exception {
        SurfaceShadow surface = Shadow.extract(board);
        // frame() stays null until the view has drawn once, so a missing frame counts as not yet
        // shown.
        return waitFor(() -> surface.frame() != null && surface.frame().getPixel(x, y) == color);
    }

    /** Presses Save and send on the export dialog; returns the G-code of the file handed back. */
    private static String saveAndSend(Activity activity) throws Exception {
        // The export dialog appears only after background work, so the test waits for that work
        // before pressing its button.
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveAndSend).performClick();
        // Once the file is written, the activity finishes itself with RESULT_OK and puts the
        // file's path in gcode_file.
        assertTrue(waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(shadowOf(activity).getResultIntent().getStringExtra("gcode_file"));
        return new String(Files.readAllBytes(file.toPath()), "utf-8");
    }

    /** Every X/Y move, as "G0 x,y" in mm to 0.01, that starts with prefix. */
    private static List<String> moves(String gcode, String prefix) {
        List<String> moves = new ArrayList<>();
        Matcher m = MOVE.matcher(gcode);
        while (m.find()) {
            // Rounding to two decimals makes values compare at 0.01 mm. A prefix of "G0" keeps
            // only rapid moves, while "G" keeps all of them.
            String move = String.format("G%s %.2f,%.2f", m.group(1), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)));
            if (move.startsWith(prefix)) {
                moves.add(move);
            }
        }
        return moves;
    }

    @Test
    public void boardShapesExportUndoAndClear() throws Exception {
        // The test starts from the main screen so that the result can be handed back to it at the
        // end.
        Activity main = new AppRunner().launch();
        main.findViewById(R.id.buttonDraw).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawToolsActivity.class.getName(), intent.getComponent().getClassName());
        // Giving the controller the main screen's intent before setup starts the activity as if it
        // had been opened from Draw.
        DrawToolsActivity draw = controller.newIntent(intent).setup().get();
        View board = draw.findViewById(R.id.paintBoard);
        Spinner shapes = (Spinner) draw.findViewById(R.id.spinnerDrawType);

        // A stroke shows on the board; cleared, it is gone and nothing is left to export.
        drag(board, 40, 40, 120, 40, 120, 120);
        // (120, 80) lies on the stroke's vertical segment from (120, 40) to (120, 120).
        assertTrue(shows(board, 120, 80, Color.BLACK));
        draw.findViewById(R.id.buttonClear).performClick();
        assertTrue(shows(board, 120, 80, Color.WHITE));
        draw.findViewById(R.id.buttonBoardExport).performClick();
        // With nothing drawn, export shows only a toast and no dialog.
        assertEquals(draw.getString(R.string.draw_nothing_to_export), ShadowToast.getTextOfLatestToast());

        // The stroke again, a rectangle, and a line that is undone.
        drag(board, 40, 40, 120, 40, 120, 120);
        // Spinner position 1 is the rectangle and position 7 is the line that is undone below; the
        // test relies on these positions.
        shapes.setSelection(1);
        // Waits until the new shape type has taken effect before the next drag uses it.
        settle();
        drag(board, 200, 200, 280, 260);
        shapes.setSelection(7);
        settle();
        drag(board, 0, 0, 300, 300);
        // (150, 150) lies on the diagonal from (0, 0) to (300, 300) and on neither of the other
        // shapes.
        assertTrue(shows(board, 150, 150, Color.BLACK));
        draw.findViewById(R.id.buttonUndo).performClick();
        // Undo removes only the line, so the stroke and the rectangle are left for export.
        assertTrue(shows(board, 150, 150, Color.WHITE));
        draw.findViewById(R.id.buttonBoardExport).performClick();
        String gcode = saveAndSend(draw);

        // Moves follow them, with the origin at the board's centre, y up and pixels made mm.
        float mm = 25.4f / draw.getResources().getDisplayMetrics().xdpi, w = board.getWidth() / 2f, h = board.getHeight() / 2f;
        // Each row is a G digit, then x and y in pixels. The stroke is a rapid move to its start
        // and two cuts. The rectangle dragged from (200, 200) to (280, 260) is a rapid move to its
        // start and four sides running right first and closing where they began. The last row is a
        // rapid move to the centre.
        float[][] pixels = {{0, 40, 40}, {1, 120, 40}, {1, 120, 120}, {0, 200, 200}, {1, 280, 200},
                {1, 280, 260}, {1, 200, 260}, {1, 200, 200}, {0, w, h}};
        List<String> expected = new ArrayList<>();
        for (float[] p : pixels) {
            // x = (px - w) × mm and y = (h - py) × mm, so y grows upward and the centre (w, h)
            // comes out as 0.00, 0.00.
            expected.add(String.format("G%.0f %.2f,%.2f", p[0], (p[1] - w) * mm, (h - p[2]) * mm));
        }
        assertEquals(expected, moves(gcode, "G"));

        // The file goes back to the File tab.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        String name = new File(shadowOf(draw).getResultIntent().getStringExtra("gcode_file")).getName();
        assertEquals(name, ((TextView) main.findViewById(R.id.textViewFileName)).getText().toString());
    }

    @Test
    public void shapesFollowTheDrag() throws Exception {
        PaintView board = (PaintView) controller.setup().get().findViewById(R.id.paintBoard);
        Spinner shapes = (Spinner) controller.get().findViewById(R.id.spinnerDrawType);
        // Rectangle, circle, star, corkscrew: each from (150, 150), 40 px right, then to
        // (120, 190), 50 px away and turned 127 degrees.
        for (int type : new int[]{1, 2, 5, 6}) {
            shapes.setSelection(type);
            settle();
            // From (150, 150) the drag moves 40 px right and ends at (120, 190): offset (-30, 40),
            // length 50, at atan2(40, -30) ≈ 126.87 degrees.
            drag(board, 150, 150, 190, 150, 120, 190);
        }
        List<Path> paths = board.getPaths();
        // The rectangle has the drag's corners, dragged left.
        assertEquals("[150.0, 150.0, 120.0, 150.0, 120.0, 190.0, 150.0, 190.0, 150.0, 150.0]", Arrays.toString(paths.get(0).toArray()));
        // Circle and closed 5-point star (inner points at half) round the start; the star's
        // point 0 turned from +x with the drag.
        float[] circle = paths.get(1).toArray(), star = paths.get(2).toArray(), screw = paths.get(3).toArray();
        for (int i = 0; i < circle.length; i += 2) {
            // The circle's radius is the distance from the drag's start to where it ended, 50.
            assertEquals(50, Math.hypot(circle[i] - 150, circle[i + 1] - 150), 0.01);
        }
        // 22 values are 11 points: 10 that alternate between inner and outer, plus the first one
        // repeated to close the star.
        assertEquals(22, star.length);
        for (int i = 0; i < star.length; i += 2) {
            // Points with even numbers, at i % 4 == 0, are the inner ones at 25 px; the
            // odd-numbered points are at the full 50.
            assertEquals(i % 4 == 0 ? 25 : 50, Math.hypot(star[i] - 150, star[i + 1] - 150), 0.01);
        }
        // Point 0 lies 25 px along the drag's direction (-30, 40) / 50 = (-0.6, 0.8): 150 - 15 =
        // 135 and 150 + 20 = 170.
        assertEquals(135, star[0], 0.01);
        assertEquals(170, star[1], 0.01);
        // The corkscrew ends where the finger lifts.
        assertEquals(120, screw[screw.length - 2], 1);
        assertEquals(190, screw[screw.length - 1], 1);
    }

    /** Saves a font with only 'a', a 60 x 60 square standing on its baseline; returns its file. */
    private static String squareFont() {
        GcodeFont font = new GcodeFont();
        font.fileName = "square.gfont";
        font.name = "Square";
        CharItem a = new CharItem('a');
        // The points are x, y pairs. There is one command per point: 0 for the first and 1 for the
        // four after it, which is why each exported glyph shows a single G0, at (-30, 0).
        a.points = new float[]{-30, 0, 30, 0, 30, -60, -30, -60, -30, 0};
        a.commands = new byte[]{0, 1, 1, 1, 1};
        font.addChar(a);
        // Saved into the app's gcodeFonts folder; only the file name is later passed to page
        // settings.
        assertTrue(font.saveToFile(null));
        return font.fileName;
    }

    /** Edits the note's text and presses Preview. */
    private static void preview(Activity draw, String text) {
        // Word switches to the note's text editor, whose text is then previewed.
        draw.findViewById(R.id.buttonWord).performClick();
        ((EditText) draw.findViewById(R.id.noteEditText)).setText(text);
        draw.findViewById(R.id.buttonPreview).performClick();
    }

    /** Page settings: width x 65 mm, 10 mm margins and lines, 6 mm glyphs, font chosen; Save pressed. */
    private static PageSettingsDialog savePage(Intent intent, String name, String font, String width) {
        PageSettingsDialog page = Robolectric.buildActivity(PageSettingsDialog.class, intent).setup().get();
        int[] fields = {R.id.editTextName, R.id.editTextPageWidth, R.id.editTextPageHeight, R.id.editTextLeftGap,
                R.id.editTextRightGap, R.id.editTextTopGap, R.id.editTextDownGap, R.id.editTextLineGap,
                R.id.editTextFontSize, R.id.editTextSpace};
        // The values pair with fields by index: height 65, four margins and a line gap of 10 each,
        // font size 100 and space 1.
        String[] values = {name, width, "65", "10", "10", "10", "10", "10", "100", "1"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) page.findViewById(fields[i])).setText(values[i]);
        }
        // With a null font, the page is saved with none chosen.
        if (font != null) {
            page.findViewById(R.id.buttonBrowseFont).performClick();
            Intent fonts = shadowOf(page).getNextStartedActivity();
            assertEquals(GcodeFontActivity.class.getName(), fonts.getComponent().getClassName());
            // Type 1 opens the font screen for choosing a font, as opposed to type 2, which is
            // used to enter glyphs.
            assertEquals(1, fonts.getIntExtra("type", 0));
            // fontFileName comes back as an array, and here it holds one name.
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
        // A space (a third of a line), a new line, a line wrapped at the right margin, one past the last line.
        String text = "a a\n" + new String(new char[12]).replace('\0', 'a') + "\na\na";
        preview(draw, text);

        // No page yet: page settings open; the layout is kept with the font chosen there.
        Intent pageIntent = shadowOf(draw).getNextStartedActivity();
        assertEquals(PageSettingsDialog.class.getName(), pageIntent.getComponent().getClassName());
        PageSettingsDialog page = savePage(pageIntent, "card", font, "100");
        assertTrue(page.isFinishing());
        shadowOf(draw).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());

        // The preview draws the page; the last glyph goes to the next page.
        View next = draw.findViewById(R.id.buttonNextPage), prev = draw.findViewById(R.id.buttonPrePage);
        // On page 1 of 2 only Next shows; after Next, only Prev does.
        assertTrue(waitFor(next::isShown));
        assertFalse(prev.isShown());
        next.performClick();
        assertTrue(waitFor(() -> prev.isShown() && !next.isShown()));
        prev.performClick();
        assertTrue(waitFor(() -> !prev.isShown() && next.isShown()));

        // A glyph the font lacks leads to the font screen to enter it.
        preview(draw, "ab a");
        // Accepting the alert about the missing glyph leads to the font screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent enter = shadowOf(draw).getNextStartedActivity();
        assertEquals(GcodeFontActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals(2, enter.getIntExtra("type", 0));
        // Only the glyphs missing from the font are passed, here "b".
        assertEquals("b", enter.getStringExtra("chars"));

        // The page exported (saved once, then saved and sent): each square starts at its lower
        // left corner, from the left margin, on a baseline 3/4 down its line; mm, y up.
        preview(draw, text);
        assertTrue(waitFor(next::isShown));
        draw.findViewById(R.id.buttonExport).performClick();
        settle();
        // btnSave stores the file without sending it and closes the dialog, so a second export is
        // needed to reach Save and send.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        settle();
        draw.findViewById(R.id.buttonExport).performClick();
        List<String> expected = new ArrayList<>(Arrays.asList("G0 10.00,-17.50", "G0 20.33,-17.50"));
        for (int i = 0; i < 11; i++) {
            expected.add(String.format("G0 %.2f,-27.50", 10f + 7 * i));
        }
        expected.addAll(Arrays.asList("G0 10.00,-37.50", "G0 10.00,-47.50", "G0 0.00,0.00"));
        assertEquals(expected, moves(saveAndSend(draw), "G0"));
    }

    /** Fingers at (0, 0) and (x[0], 0), the second then moved along y = 0 through the rest of x. */
    private static void pinch(View view, float... x) {
        // Pointer 0 keeps id 0 and stays at (0, 0); only pointer 1's x changes.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        long now = SystemClock.uptimeMillis();
        for (int i = -1; i < x.length; i++) {
            at[1].x = i < 0 ? 0 : x[i];
            // The first step puts one finger down. The second shifts index 1 into POINTER_DOWN so
            // that a second finger lands. Each later x is sent as a MOVE.
            int action = i < 0 ? MotionEvent.ACTION_DOWN : i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            // One pointer is reported for the first DOWN and two after it.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, i < 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /** Rows from the top of the preview's last frame down to the first black pixel at x = 5. */
    private static int pageHeight(SurfaceShadow surface) {
        int y = 0;
        // The scan stops at the first black pixel at x = 5 or at the frame's bottom, and returns 0
        // when there is no frame.
        while (surface.frame() != null && y < surface.frame().getHeight() && surface.frame().getPixel(5, y) != Color.BLACK) {
            y++;
        }
        return y;
    }

    @Test
    public void notePreviewNewTextZoomAndSquarePage() throws Exception {
        String font = squareFont();
        DrawToolsActivity draw = controller.setup().get();
        draw.findViewById(R.id.radioNote).performClick();
        // Forty 'a's need more than one page, so Next appears.
        preview(draw, "a a\n" + new String(new char[40]).replace('\0', 'a'));
        Intent pageIntent = shadowOf(draw).getNextStartedActivity();
        shadowOf(draw).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(savePage(pageIntent, "card", font, "100")).getResultIntent());
        View next = draw.findViewById(R.id.buttonNextPage), prev = draw.findViewById(R.id.buttonPrePage);
        NotePreview notePreview = (NotePreview) ((ViewGroup) draw.findViewById(R.id.notePreview)).getChildAt(0);
        SurfaceShadow surface = Shadow.extract(notePreview);

        // A shorter text given on page 2 is laid out from its start.
        assertTrue(waitFor(next::isShown));
        next.performClick();
        assertTrue(waitFor(prev::isShown));
        // The text is set while page 2 is shown, yet it must be laid out from page 1. A single
        // glyph fits on one page, so both buttons hide.
        notePreview.setText("a");
        assertTrue(waitFor(() -> !prev.isShown() && !next.isShown()));

        // A pinch from 400 px through 500 and 550 to 605 zooms 1.1 x 1.1 (held at the top edge).
        assertTrue(waitFor(() -> pageHeight(surface) > 0));
        // The pinch's last two steps, 550/500 and 605/550, are each 1.1, which gives 605/500 =
        // 1.21. The measured height is expected to grow by that factor, to within 2 px.
        int height = (int) (pageHeight(surface) * 1.21f);
        pinch(notePreview, 400, 500, 550, 605);
        assertTrue(waitFor(() -> Math.abs(pageHeight(surface) - height) <= 2));

        // A square page shows, fitted to the preview's height.
        draw.findViewById(R.id.buttonPage).performClick();
        pageIntent = shadowOf(draw).getNextStartedActivity();
        shadowOf(draw).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(savePage(pageIntent, "square", font, "65")).getResultIntent());
        preview(draw, "a");
        SurfaceShadow square = Shadow.extract(((ViewGroup) draw.findViewById(R.id.notePreview)).getChildAt(0));
        // The scan reaching the frame's bottom means there is no black pixel at x = 5 anywhere
        // above it.
        assertTrue(waitFor(() -> pageHeight(square) > 0 && pageHeight(square) == square.frame().getHeight()));

        // The board tab taken while a page is drawn ends the preview's drawing thread cleanly.
        List<Throwable> crashes = new ArrayList<>();
        // Collects exceptions from any thread, such as the preview's drawing thread, while the tab
        // is switched.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ((NotePreview) ((ViewGroup) draw.findViewById(R.id.notePreview)).getChildAt(0)).setText("aaaa");
        draw.findViewById(R.id.radioBoard).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        // The default handler is restored before asserting, so an assertion failure cannot leave
        // it installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void pageSettingsRules() throws Exception {
        String font = squareFont();
        DrawToolsActivity draw = controller.setup().get();
        draw.findViewById(R.id.radioNote).performClick();
        View pageButton = draw.findViewById(R.id.buttonPage);
        pageButton.performClick();
        // Without a font the page is kept but not taken.
        PageSettingsDialog page = savePage(shadowOf(draw).getNextStartedActivity(), "card", null, "100");
        // The save is refused with a toast, and the dialog stays open.
        assertEquals(draw.getString(R.string.choose_font), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // Opened again it shows that page; its name in other case updates it.
        pageButton.performClick();
        Intent again = shadowOf(draw).getNextStartedActivity();
        page = Robolectric.buildActivity(PageSettingsDialog.class, again).setup().get();
        // The kept page comes back: its height of 65 reads as a float string.
        assertEquals("65.0", ((EditText) page.findViewById(R.id.editTextPageHeight)).getText().toString());
        // A name that differs only in case replaces the stored page rather than adding one, as the
        // single stored entry shows.
        assertTrue(savePage(again, "CARD", font, "100").isFinishing());
        PageInfo[] pages = new Gson().fromJson(RenneriaCNCApp.getInstance().readFile("NoteSettings"), PageInfo[].class);
        assertEquals(1, pages.length);
        assertEquals("CARD", pages[0].name);
        // A font deleted since is refused.
        assertTrue(new File(draw.getDir("gcodeFonts", 0), font).delete());
        assertFalse(savePage(again, "card", font, "100").isFinishing());
        assertEquals(draw.getString(R.string.font_already_delete), ShadowToast.getTextOfLatestToast());

        // Deleting pages: the last one, then the first twice; the page now in that place is shown, and deleted next.
        RenneriaCNCApp.getInstance().saveFile("NoteSettings", "[{\"name\":\"a\"},{\"name\":\"b\"},{\"name\":\"c\"},{\"name\":\"d\"}]");
        page = Robolectric.buildActivity(PageSettingsDialog.class).setup().get();
        Spinner spinner = (Spinner) page.findViewById(R.id.spinner);
        EditText name = (EditText) page.findViewById(R.id.editTextName);
        // Deleting position 3 removes d and shows c, now last. Deleting position 0 removes a and
        // shows b. Deleting position 0 again removes b and shows c.
        int[] at = {3, 0, 0};
        String[] left = {"[a, b, c]", "[b, c]", "[c]"}, shown = {"c", "b", "c"};
        for (int i = 0; i < at.length; i++) {
            spinner.setSelection(at[i]);
            ShadowLooper.idleMainLooper();
            page.findViewById(R.id.buttonDelete).performClick();
            ShadowLooper.idleMainLooper();
            String stored = RenneriaCNCApp.getInstance().readFile("NoteSettings");
            // The comparison relies on each PageInfo printing as its name.
            assertEquals(left[i], Arrays.toString(new Gson().fromJson(stored, PageInfo[].class)));
            assertEquals(shown[i], name.getText().toString());
        }
    }

    @Test
    public void noteTextIsSavedAndEmptyNameRefused() throws Exception {
        // External storage mounted, as on a device: the note goes into its note folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DrawToolsActivity draw = controller.setup().get();
        draw.findViewById(R.id.radioNote).performClick();
        ((EditText) draw.findViewById(R.id.noteEditText)).setText("milk\neggs");
        draw.findViewById(R.id.buttonSaveNote).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.etName);
        name.setText("");
        dialog.findViewById(R.id.btnSave).performClick();
        // An empty name is refused with a toast, and the dialog stays open.
        assertEquals(draw.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("shopping");
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(waitFor(() -> !dialog.isShowing()));
        // The note is written under external storage's note folder as the entered name plus .txt.
        File note = new File(Environment.getExternalStorageDirectory(), "note/shopping.txt");
        assertEquals("milk\neggs", new String(Files.readAllBytes(note.toPath()), "utf-8"));
    }
}
