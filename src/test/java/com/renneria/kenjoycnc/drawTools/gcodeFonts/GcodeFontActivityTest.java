/*
 * Drives the fonts screen end to end under Robolectric, clicking real views and checking the
 * lists, files on disk, toasts and result intents that follow. Before each test a CloudServer is
 * started on a fresh temporary folder, and its base URL is written into the default preferences as
 * both the server URL and the object-store endpoint, so every cloud action in the app reads and
 * writes that folder. Activities are opened through start(), which records each controller so
 * stop() can destroy them all before the server stops. Background work is awaited with waitFor(),
 * which advances the paused main looper and also sleeps in real time. The helpers build on each
 * other: create() confirms the name dialog and then waits in grid(); draw() sends one stroke;
 * pick() runs the file browser and feeds its result back to the caller.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.renneria.kenjoycnc.AppRunner;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.SurfaceShadow;
import com.renneria.kenjoycnc.drawTools.PageInfo;
import com.renneria.kenjoycnc.drawTools.PageSettingsDialog;
import com.renneria.kenjoycnc.fileBrowser.FileBrowserDialog;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.stubs.CloudServer;
import com.renneria.kenjoycnc.utils.FontUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fonts screen, as a user drives it, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class GcodeFontActivityTest {
    /**
     * Filled by start() and emptied only by the test ending; stop() destroys every activity in it,
     * including browsers and previews opened inside a test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Started in startCloud() and stopped in stop(); the backup test also stops it partway through
     * to make requests fail.
     */
    private CloudServer server;
    /**
     * Root folder the server serves; tests put store objects under drawsoft/fonts and read backups
     * from drawsoft/user_fonts here.
     */
    private File cloud;

    @Before
    public void startCloud() throws Exception {
        // frames come as the clock moves, as on a phone, so the grid's smooth scroll ends
        ShadowChoreographer.setPaused(true);
        // A new temporary folder for each test, so store objects and backups from one test never
        // show up in the next.
        cloud = Files.createTempDirectory("cloud").toFile();
        server = new CloudServer(0, cloud);
        server.start();
        // commit() writes the preferences synchronously, so the URL and keys are in place before
        // any activity is built and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.getBaseUrl()).putString("oss_endpoint", server.getBaseUrl())
                .putString("oss_access_key", "key").putString("oss_secret_key", "secret").commit();
    }

    @After
    public void stop() {
        // ends the boards' drawing threads with their surfaces
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
        server.stop();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views can be
     * found and clicked as soon as this returns.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Polls at most 1000 times, 10 ms of looper time plus 10 ms of real sleep each, so about ten
     * seconds before the final assert fails the test; the looper step runs posted results and,
     * with the choreographer paused, the frames that drive the board and the grid.
     */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1000 && !cond.call(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(cond.call());
    }

    /**
     * All three events share one timestamp t and form a single stroke from (60, 60) to (180, 170),
     * which is enough for a glyph to count as drawn.
     */
    private static void draw(View board) {
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 60, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 180, 170, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, 170, 0));
    }

    /** Picks file in the file browser the caller started, and hands the choice back. */
    private void pick(Activity caller, File file) {
        // Takes the intent the caller queued with startActivityForResult; the same intent is
        // handed back to receiveResult so Robolectric can match the request it answers.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        FileBrowserDialog browser = start(FileBrowserDialog.class, intent);
        // Clicks the first row whose text contains the file name, which makes the browser set its
        // result.
        shadowOf((ListView) browser.findViewById(R.id.listViewBrowserFiles)).clickFirstItemContainingText(file.getName());
        shadowOf(caller).receiveResult(intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /** A saved font with a glyph for each of chars. */
    private static GcodeFont saved(String name, String chars) {
        // Glyphs come from GcodeFontFileTest.glyph as one line from (0, 0) to (code of c, -50);
        // for 'a' that is (0, 0) to (97, -50).
        GcodeFont font = new GcodeFont();
        font.name = name;
        font.fileName = name + ".gfont";
        for (char c : chars.toCharArray()) {
            font.addChar(GcodeFontFileTest.glyph(c, 0, 0, c, -50));
        }
        // Passing null as the save listener means no progress is reported; the assert fails the
        // test at once if the file could not be written.
        assertTrue(font.saveToFile(null));
        return font;
    }

    private static ListView fontList(Activity fonts, int count) throws Exception {
        ListView list = (ListView) fonts.findViewById(R.id.fontListView);
        // Waits for exactly count rows, so a list that is still loading or that holds extra fonts
        // fails the wait.
        waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The editor's grid, once it lists chars and the board shows. */
    private static AdapterView<?> grid(Activity fonts) throws Exception {
        // The editor counts as ready only once the grid exists, lists at least one char and the
        // board's SurfaceShadow holds a frame, meaning its surface has been drawn.
        waitFor(() -> fonts.findViewById(R.id.gridView) != null
                && ((AdapterView<?>) fonts.findViewById(R.id.gridView)).getAdapter().getCount() > 0
                && ((SurfaceShadow) Shadow.extract(fonts.findViewById(R.id.paintView))).frame() != null);
        return (AdapterView<?>) fonts.findViewById(R.id.gridView);
    }

    private static AdapterView<?> create(Activity fonts, String name) throws Exception {
        // The create button opens the name dialog, and its positive button makes the font and
        // opens the editor that grid() then waits for.
        fonts.findViewById(R.id.btnCreateFont).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) info.findViewById(R.id.etFontName)).setText(name);
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return grid(fonts);
    }

    /** Glyphs done in the editor's grid. */
    private static int done(AdapterView<?> grid) {
        int n = 0;
        // Counts rows whose CharItem hasSource(), which is how drawn or generated glyphs show in
        // the grid.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            n += ((CharItem) grid.getAdapter().getItem(i)).hasSource() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fontDrawnAndAutoMadeIsSavedListedPreviewedAndChosenForAPage() throws Exception {
        // The page settings screen is started first, so the fonts screen is opened from it for a
        // result, just as the page's browse button does.
        PageSettingsDialog page = start(PageSettingsDialog.class, null);
        page.findViewById(R.id.buttonBrowseFont).performClick();
        // Kept so the page can be handed the fonts screen's result against this same request.
        Intent browse = shadowOf(page).getNextStartedActivityForResult().intent;
        GcodeFontActivity fonts = start(GcodeFontActivity.class, browse);
        AdapterView<?> grid = create(fonts, "Mine");
        draw(fonts.findViewById(R.id.paintView));
        fonts.findViewById(R.id.btnDone).performClick();
        // One stroke and Done make exactly one glyph.
        assertEquals(1, done(grid));

        // a font file in the device's storage (one Robolectric ships) makes the next glyphs
        File ttf = new File(Environment.getExternalStorageDirectory(), "DroidSansMono.ttf");
        // Copied into external storage so the file browser that the typeface button opens can list
        // it and pick it.
        Files.copy(getClass().getResourceAsStream("/fonts/DroidSansMono.ttf"), ttf.toPath());
        fonts.findViewById(R.id.btnChooseTypeface).performClick();
        pick(fonts, ttf);
        // Auto generates glyphs from the picked typeface on a background thread; four done means
        // the drawn glyph plus at least three made ones, after which Stop ends the run.
        fonts.findViewById(R.id.btnAuto).performClick();
        waitFor(() -> done(grid) >= 4);
        fonts.findViewById(R.id.btnStop).performClick();
        // Back with unsaved work asks whether to save; the positive button saves it and returns to
        // the list, which then holds one font.
        fonts.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = fontList(fonts, 1);
        GcodeFont font = (GcodeFont) list.getAdapter().getItem(0);
        assertEquals("Mine", font.name);
        assertTrue(font.getCharCount() >= 4);
        // '!' drawn, then '"', '#', '$' made: '#' in font units, centred, on the baseline
        RectF box = GcodeToolsUtils.boundsOfPaths(Arrays.asList(font.getChar('#').getPath()));
        // Screen y grows downward, so the glyph lies above the baseline: top below -40, bottom
        // between -5 and 0, horizontal centre within 5 of 0.
        assertTrue(box.toString(), box.top < -40 && box.bottom > -5 && box.bottom <= 0 && Math.abs(box.centerX()) < 5);

        // Long press opens the font's menu; item 0 starts the preview, whose grid must show as
        // many chars as the font holds.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PreviewFontActivity preview = start(PreviewFontActivity.class, shadowOf(fonts).getNextStartedActivity());
        assertEquals(font.getCharCount(), ((AdapterView<?>) preview.findViewById(R.id.gridView)).getAdapter().getCount());

        // chosen: its file name goes back to the page, which keeps it
        shadowOf(list).performItemClick(0);
        fonts.findViewById(R.id.btnSelectFonts).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).getResultCode());
        shadowOf(page).receiveResult(browse, Activity.RESULT_OK, shadowOf(fonts).getResultIntent());
        ((EditText) page.findViewById(R.id.editTextName)).setText("A5");
        page.findViewById(R.id.buttonSave).performClick();
        assertArrayEquals(new String[]{"Mine.gfont"},
                ((PageInfo) shadowOf(page).getResultIntent().getSerializableExtra("pageInfo")).fontPath);
    }

    @Test
    public void missingCharsAreEnteredIntoTheFontAndReturnOk() throws Exception {
        // Pen already has 'a' and 'b'; type 2 with fontPath and chars asks the editor to add only
        // the chars listed, here 'x' and 'y'.
        saved("Pen", "ab");
        // as the note asks for the chars its text lacks
        GcodeFontActivity fonts = start(GcodeFontActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GcodeFontActivity.class).putExtra("type", 2).putExtra("fontPath", "Pen.gfont").putExtra("chars", "xy"));
        // The grid lists just the two requested chars, and each Done moves on to the next one, so
        // two strokes fill both.
        assertEquals(2, grid(fonts).getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            draw(fonts.findViewById(R.id.paintView));
            fonts.findViewById(R.id.btnDone).performClick();
        }
        // Finishing the edit saves into Pen.gfont and closes with RESULT_OK, which waitFor checks
        // once the activity is finishing.
        fonts.findViewById(R.id.btnDoneEdit).performClick();
        waitFor(fonts::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).getResultCode());
        GcodeFont font = new GcodeFont();
        font.fileName = "Pen.gfont";
        // Reading the file again from disk shows the stored result: 2 old glyphs plus 2 new gives
        // 4, and 'y' holds the drawn stroke with more than two coordinates.
        font.reload();
        assertEquals(4, font.getCharCount());
        assertTrue(font.getChar('y').getPath().getCoordCount() > 2);
        font.release();
    }

    @Test
    public void editorImportsTextHasMoreOptionsAndRecoversDrawnChars() throws Exception {
        GcodeFontActivity fonts = start(GcodeFontActivity.class, null);
        AdapterView<?> grid = create(fonts, "Hand");
        int count = grid.getAdapter().getCount();
        // Four chars are written in UTF-8 so 'é' and 'ü' survive the import; the grid grows by
        // only two rows.
        File text = new File(Environment.getExternalStorageDirectory(), "chars.txt");
        Files.write(text.toPath(), "aé ü".getBytes("UTF-8"));
        fonts.findViewById(R.id.btnImportText).performClick();
        pick(fonts, text);
        assertEquals(count + 2, grid.getAdapter().getCount());

        // The More dialog's seek bars and text box are applied at once: the pen width bar at 4 is
        // stored as 5 and the scale bar at 100 as 150, and of "ß é" only one new row is added.
        fonts.findViewById(R.id.btnMore).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        ((SeekBar) more.findViewById(R.id.sbPenWidth)).setProgress(4);
        ((SeekBar) more.findViewById(R.id.sbScale)).setProgress(100);
        ((EditText) more.findViewById(R.id.etAddText)).setText("ß é");
        more.findViewById(R.id.btnAddText).performClick();
        assertEquals(count + 3, grid.getAdapter().getCount());
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(fonts).getInt("pen_width_paint_view", 0));
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(fonts).getInt("scale_paint_view", 0));
        fonts.findViewById(R.id.btnMore).performClick();
        more = ShadowDialog.getLatestDialog();
        ((EditText) more.findViewById(R.id.etSearch)).setText("üA");
        // Search narrows the grid to the rows matching the query, here two.
        more.findViewById(R.id.btnSearch).performClick();
        assertEquals(2, grid.getAdapter().getCount());

        // 'ü' drawn, the font left unsaved: a new font recovers the glyph
        grid.performItemClick(null, 1, 1);
        draw(fonts.findViewById(R.id.paintView));
        fonts.findViewById(R.id.btnDone).performClick();
        fonts.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        fontList(fonts, 0);
        // A new font starts with no glyph done, and recovering chars brings back the unsaved 'ü'
        // on a background thread, added as the last row.
        AdapterView<?> again = create(fonts, "Again");
        assertEquals(0, done(again));
        fonts.findViewById(R.id.btnMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRecoverChars).performClick();
        waitFor(() -> done(again) == 1);
        CharItem item = (CharItem) again.getAdapter().getItem(again.getAdapter().getCount() - 1);
        assertTrue(item.character == 'ü' && item.hasSource());
    }

    @Test
    public void storeListsPreviewsAndDownloadsAFont() throws Exception {
        // The font file is saved locally, then moved into the served folder so it exists only in
        // the store.
        File object = new File(cloud, "drawsoft/fonts/Store.gfont");
        object.getParentFile().mkdirs();
        Files.move(saved("Store", "abc").getFile().toPath(), object.toPath());
        // more than a page: the font and 15 other objects
        for (int i = 10; i < 25; i++) {
            // Fifteen one-byte notes, from note10.txt to note24.txt, make the store list span more
            // than one page, while only the .gfont counts as a font.
            Files.write(new File(object.getParentFile(), "note" + i + ".txt").toPath(), new byte[1]);
        }
        GcodeFontActivity fonts = start(GcodeFontActivity.class, null);
        fonts.findViewById(R.id.btnDownloadFont).performClick();
        // Exactly one row means the notes are skipped and the font is not listed twice across
        // pages.
        Callable<Boolean> listed = () -> fonts.findViewById(R.id.listView) != null
                && ((ListView) fonts.findViewById(R.id.listView)).getAdapter().getCount() == 1;
        waitFor(listed);
        // its view made again, as the back stack does: it lists from the first page again
        Fragment shown = fonts.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Detaching and reattaching rebuilds the fragment's view; the list must come back with one
        // row, not with the first page added twice.
        fonts.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        fonts.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        waitFor(listed);
        ListView store = (ListView) fonts.findViewById(R.id.listView);
        assertEquals("Store", ((GcodeFont) store.getAdapter().getItem(0)).name);
        // A click opens the preview for a result; child 1 of its button bar downloads the font,
        // and the preview finishes with the success toast.
        shadowOf(store).performItemClick(0);
        Intent open = shadowOf(fonts).getNextStartedActivityForResult().intent;
        PreviewFontActivity preview = start(PreviewFontActivity.class, open);
        waitFor(() -> ((AdapterView<?>) preview.findViewById(R.id.gridView)).getAdapter().getCount() == 3);
        ((ViewGroup) preview.findViewById(R.id.buttonsLayout)).getChildAt(1).performClick();
        waitFor(preview::isFinishing);
        assertEquals(preview.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        // downloaded again once the store dropped it: asked first, fails, keeps the earlier copy
        assertTrue(object.delete());
        // The same intent opens a second preview; since the font was downloaded before, a prompt
        // comes first, and with the object deleted the download fails.
        PreviewFontActivity again = start(PreviewFontActivity.class, open);
        ((ViewGroup) again.findViewById(R.id.buttonsLayout)).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> again.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        fonts.onBackPressed();
        // After back the local list still has the first copy, saved as Store_download.gfont with
        // its 3 glyphs.
        GcodeFont downloaded = (GcodeFont) fontList(fonts, 1).getAdapter().getItem(0);
        assertEquals("Store_download.gfont", downloaded.fileName);
        assertEquals(3, downloaded.getCharCount());
    }

    @Test
    public void backupAndRecoverAfterLogin() throws Exception {
        GcodeFont font = saved("Mine", "ab");
        // Raw bytes kept so the backup and the later recovery can be compared byte for byte.
        byte[] bytes = Files.readAllBytes(font.getFile().toPath());
        GcodeFontActivity fonts = start(GcodeFontActivity.class, null);
        ListView list = fontList(fonts, 1);
        // no request without user and password
        fonts.findViewById(R.id.btnCloudFonts).performClick();
        // Backup with empty user and password gives the check_user toast and no backup.
        Dialog sync = ShadowDialog.getLatestDialog();
        sync.findViewById(R.id.btnBackup).performClick();
        assertEquals(fonts.getString(R.string.check_user), ShadowToast.getTextOfLatestToast());
        ((EditText) sync.findViewById(R.id.etUsername)).setText("ann");
        ((EditText) sync.findViewById(R.id.etPassword)).setText("secret");
        // With credentials, backup closes the dialog and writes one folder per account under
        // user_fonts holding an exact copy of the file.
        sync.findViewById(R.id.btnBackup).performClick();
        waitFor(() -> !sync.isShowing());
        assertEquals(fonts.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        File[] users = new File(cloud, "drawsoft/user_fonts").listFiles();
        assertEquals(1, users.length);
        assertArrayEquals(bytes, Files.readAllBytes(new File(users[0], "Mine.gfont").toPath()));
        // another account, whose id begins with this one's, keeps its fonts
        File other = new File(users[0].getPath() + "7", "Mine.gfont");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), "other".getBytes());

        // Menu item 2, confirmed, deletes the font, leaving neither a list row nor a file in the
        // fonts folder.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fontList(fonts, 0);
        assertEquals(0, FontUtils.listFontFiles().size());
        fonts.findViewById(R.id.btnCloudFonts).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Recovery closes the dialog and brings back the font with its original bytes, not the
        // sibling's.
        again.findViewById(R.id.btnRecover).performClick();
        waitFor(() -> !again.isShowing());
        assertEquals("Mine", ((GcodeFont) fontList(fonts, 1).getAdapter().getItem(0)).name);
        assertArrayEquals(bytes, Files.readAllBytes(font.getFile().toPath()));

        // the server gone, the login asks to check the network
        server.stop();
        // With the server stopped, the backup attempt ends in the check_network toast.
        fonts.findViewById(R.id.btnCloudFonts).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBackup).performClick();
        waitFor(() -> fonts.getString(R.string.check_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void partnerChannelOpensTheFontsScreenAndStartsNoService() throws Exception {
        // the app built with meta-data PUSLISH = partner: its process starts again
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data value is put on the package's application info and then onCreate runs
        // again, so the app starts with it in place.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PUSLISH", "partner");
        // Cleared first, so any service seen later could only come from this launch.
        shadowOf(app).clearStartedServices();
        app.onCreate();
        AppRunner runner = new AppRunner();
        Activity main = runner.launch();
        // No service is held or bound; the launched screen finishes at once and starts the fonts
        // screen instead.
        assertNull(runner.service);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(GcodeFontActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
