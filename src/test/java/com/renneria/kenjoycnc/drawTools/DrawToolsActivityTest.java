package com.renneria.kenjoycnc.drawTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renneria.kenjoycnc.AppRunner;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.CharItem;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFont;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFontActivity;
import com.renneria.kenjoycnc.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * File tab Draw: shapes on the board exported as G-code, undo and clear; page settings with a
 * font, note pages, a missing glyph, note export; saving the note's text.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawToolsActivityTest {
    private static final Pattern MOVE = Pattern.compile("^G([01]) X(-?[0-9.]+)Y(-?[0-9.]+)", Pattern.MULTILINE);

    /** Runs the main looper until the app's executor has nothing left to do. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (RenneriaCNCApp.executor.getActiveCount() == 0 && RenneriaCNCApp.executor.getQueue().isEmpty()) {
                break;
            }
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float... points) {
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    /** Presses Save and send on the export dialog; returns the G-code of the file handed back. */
    private static String saveAndSend(Activity activity) throws Exception {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnSaveAndSend).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            settle();
        }
        assertTrue(activity.isFinishing());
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
        Activity main = new AppRunner().launch();
        main.findViewById(R.id.buttonDraw).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawToolsActivity.class.getName(), intent.getComponent().getClassName());
        DrawToolsActivity draw = Robolectric.buildActivity(DrawToolsActivity.class, intent).setup().get();

        // Robolectric has no surface: the board gets its surface callbacks as a phone would give them.
        PaintView board = (PaintView) draw.findViewById(R.id.paintBoard);
        board.surfaceCreated(board.getHolder());
        board.surfaceChanged(board.getHolder(), 0, 1000, 800);
        try {
            Spinner shapes = (Spinner) draw.findViewById(R.id.spinnerDrawType);
            drag(board, 100, 100, 300, 100, 300, 300);
            shapes.setSelection(1);
            settle();
            drag(board, 500, 500, 700, 600);
            shapes.setSelection(7);
            settle();
            drag(board, 0, 0, 900, 700);
            draw.findViewById(R.id.buttonUndo).performClick();

            draw.findViewById(R.id.buttonBoardExport).performClick();
            String gcode = saveAndSend(draw);

            // The pen stroke and the rectangle; origin at the board's centre, y up, pixels to mm.
            DisplayMetrics metrics = new DisplayMetrics();
            draw.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float mm = 25.4f / metrics.xdpi;
            float[][] expected = {{0, -400 * mm, 300 * mm}, {1, -200 * mm, 300 * mm}, {1, -200 * mm, 100 * mm},
                    {0, 0, -100 * mm}, {1, 200 * mm, -100 * mm}, {1, 200 * mm, -200 * mm}, {1, 0, -200 * mm},
                    {1, 0, -100 * mm}, {0, 0, 0}};
            List<float[]> moves = moves(gcode);
            assertEquals(gcode, expected.length, moves.size());
            for (int i = 0; i < expected.length; i++) {
                for (int j = 0; j < 3; j++) {
                    assertEquals(gcode, expected[i][j], moves.get(i)[j], 0.001f);
                }
            }
        } finally {
            board.surfaceDestroyed(board.getHolder());
        }

        // The file goes back to the File tab.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        String name = new File(shadowOf(draw).getResultIntent().getStringExtra("gcode_file")).getName();
        assertEquals(name, ((TextView) main.findViewById(R.id.textViewFileName)).getText().toString());

        // Cleared, the board has nothing to export.
        draw = Robolectric.buildActivity(DrawToolsActivity.class).setup().get();
        board = (PaintView) draw.findViewById(R.id.paintBoard);
        drag(board, 10, 10, 50, 50);
        draw.findViewById(R.id.buttonClear).performClick();
        draw.findViewById(R.id.buttonBoardExport).performClick();
        assertEquals(draw.getString(R.string.draw_nothing_to_export), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notePagesPreviewAndExport() throws Exception {
        // A font with only 'a': a 60 x 60 square standing on the baseline.
        GcodeFont font = new GcodeFont();
        font.fileName = "square.gfont";
        font.name = "Square";
        CharItem a = new CharItem('a');
        a.points = new float[]{-30, 0, 30, 0, 30, -60, -30, -60, -30, 0};
        a.commands = new byte[]{0, 1, 1, 1, 1};
        font.addChar(a);
        assertTrue(font.saveToFile(null));

        DrawToolsActivity draw = Robolectric.buildActivity(DrawToolsActivity.class).setup().get();
        draw.findViewById(R.id.radioNote).performClick();
        char[] text = new char[60];
        Arrays.fill(text, 'a');
        ((EditText) draw.findViewById(R.id.noteEditText)).setText(new String(text));
        draw.findViewById(R.id.buttonPreview).performClick();

        // No page yet: page settings open; the page is saved with the font chosen there.
        Intent pageIntent = shadowOf(draw).getNextStartedActivity();
        assertEquals(PageSettingsDialog.class.getName(), pageIntent.getComponent().getClassName());
        PageSettingsDialog page = Robolectric.buildActivity(PageSettingsDialog.class, pageIntent).setup().get();
        int[] fields = {R.id.editTextName, R.id.editTextPageWidth, R.id.editTextPageHeight, R.id.editTextLeftGap,
                R.id.editTextRightGap, R.id.editTextTopGap, R.id.editTextDownGap, R.id.editTextLineGap,
                R.id.editTextFontSize, R.id.editTextSpace};
        String[] values = {"card", "100", "65", "10", "10", "10", "10", "10", "100", "1"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) page.findViewById(fields[i])).setText(values[i]);
        }
        page.findViewById(R.id.buttonBrowseFont).performClick();
        Intent fontIntent = shadowOf(page).getNextStartedActivity();
        assertEquals(GcodeFontActivity.class.getName(), fontIntent.getComponent().getClassName());
        assertEquals(1, fontIntent.getIntExtra("type", 0));
        shadowOf(page).receiveResult(fontIntent, Activity.RESULT_OK,
                new Intent().putExtra("fontFileName", new String[]{font.fileName}));
        page.findViewById(R.id.buttonSave).performClick();
        assertTrue(page.isFinishing());
        assertTrue(RenneriaCNCApp.getInstance().readFile("NoteSettings").contains("\"card\""));
        shadowOf(draw).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        settle();

        // The preview draws a frame when its surface comes (Robolectric gives none).
        NotePreview preview = (NotePreview) ((ViewGroup) draw.findViewById(R.id.notePreview)).getChildAt(0);
        assertNotNull(preview);
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1500);
        View next = draw.findViewById(R.id.buttonNextPage), prev = draw.findViewById(R.id.buttonPrePage);
        preview.getTextBitmap();
        assertTrue(next.isShown());
        assertFalse(prev.isShown());
        next.performClick();
        preview.getTextBitmap();
        assertTrue(prev.isShown());
        assertFalse(next.isShown());
        prev.performClick();
        preview.getTextBitmap();
        assertFalse(prev.isShown());

        // A glyph the font lacks leads to the font screen to enter it.
        draw.findViewById(R.id.buttonWord).performClick();
        ((EditText) draw.findViewById(R.id.noteEditText)).setText("ab a");
        draw.findViewById(R.id.buttonPreview).performClick();
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent enter = shadowOf(draw).getNextStartedActivity();
        assertEquals(GcodeFontActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals(2, enter.getIntExtra("type", 0));
        assertEquals("b", enter.getStringExtra("chars"));

        // Back to the full page, exported: squares inside the page's margins, y up.
        ((EditText) draw.findViewById(R.id.noteEditText)).setText(new String(text));
        draw.findViewById(R.id.buttonPreview).performClick();
        settle();
        preview = (NotePreview) ((ViewGroup) draw.findViewById(R.id.notePreview)).getChildAt(0);
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1500);
        preview.getTextBitmap();
        draw.findViewById(R.id.buttonExport).performClick();
        List<float[]> moves = moves(saveAndSend(draw));
        int rapids = 0;
        for (float[] move : moves.subList(0, moves.size() - 1)) {
            assertTrue(move[1] >= 9.9f && move[1] <= 90.1f);
            assertTrue(move[2] <= -9.9f && move[2] >= -55.1f);
            rapids += move[0] == 0 ? 1 : 0;
        }
        // one square per glyph on the first page: 11 a line, 4 lines
        assertEquals(44, rapids);
    }

    @Test
    public void noteTextIsSavedAndEmptyNameRefused() throws Exception {
        DrawToolsActivity draw = Robolectric.buildActivity(DrawToolsActivity.class).setup().get();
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
        settle();
        assertFalse(dialog.isShowing());
        File note = new File(Utils.getNoteDir(), "shopping.txt");
        assertEquals("milk\neggs", new String(Files.readAllBytes(note.toPath()), "utf-8"));
    }
}
