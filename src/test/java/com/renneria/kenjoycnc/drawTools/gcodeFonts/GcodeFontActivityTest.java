package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.renneria.kenjoycnc.AppRunner;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.SurfaceShadow;
import com.renneria.kenjoycnc.drawTools.PageInfo;
import com.renneria.kenjoycnc.drawTools.PageSettingsDialog;
import com.renneria.kenjoycnc.fileBrowser.FileBrowserDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fonts screen against the cloud stand-in: a font drawn and auto-made, saved, listed,
 * previewed and chosen for a note page; missing chars entered; the store; backup and recover.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class GcodeFontActivityTest {
    private final List<ActivityController<?>> started = new ArrayList<>();
    private CloudServer server;
    private File cloud;

    @Before
    public void startCloud() throws Exception {
        // frames come as the clock moves, as on a phone: the grid's smooth scroll ends
        ShadowChoreographer.setPaused(true);
        cloud = Files.createTempDirectory("cloud").toFile();
        server = new CloudServer(0, cloud);
        server.start();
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

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Runs what is due in the next frames. */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (cond.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static void draw(View board) {
        float[] points = {60, 60, 120, 100, 180, 170};
        for (int i = 0; i <= points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int at = Math.min(i, points.length - 2);
            long now = SystemClock.uptimeMillis();
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points[at], points[at + 1], 0));
        }
    }

    private static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Picks file in the file browser the caller started, and hands the choice back. */
    private void pick(Activity caller, File file) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        FileBrowserDialog browser = start(FileBrowserDialog.class, intent);
        ListView rows = (ListView) browser.findViewById(R.id.listViewBrowserFiles);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i).toString().equals(file.getName())) {
                click(rows, i);
            }
        }
        shadowOf(caller).receiveResult(intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /** A saved font with a two-point glyph for each of chars. */
    private static GcodeFont saved(String fileName, String chars) {
        GcodeFont font = new GcodeFont();
        font.fileName = fileName;
        font.name = fileName.substring(0, fileName.indexOf('.'));
        for (char c : chars.toCharArray()) {
            CharItem item = new CharItem(c);
            item.points = new float[]{0, 0, c, -50};
            item.commands = new byte[]{0, 1};
            font.addChar(item);
        }
        assertTrue(font.saveToFile(null));
        return font;
    }

    private static ListView fontList(Activity fonts, int count) throws Exception {
        final ListView list = (ListView) fonts.findViewById(R.id.fontListView);
        waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Glyphs done in the editor's grid. */
    private static int done(AdapterView<?> grid) {
        int n = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            n += ((CharItem) grid.getAdapter().getItem(i)).hasSource() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fontDrawnAndAutoMadeIsSavedListedPreviewedAndChosenForAPage() throws Exception {
        PageSettingsDialog page = start(PageSettingsDialog.class, null);
        page.findViewById(R.id.buttonBrowseFont).performClick();
        Intent browse = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(1, browse.getIntExtra("type", 0));
        GcodeFontActivity fonts = start(GcodeFontActivity.class, browse);

        fonts.findViewById(R.id.btnCreateFont).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) info.findViewById(R.id.etFontName)).setText("Mine");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> fonts.findViewById(R.id.gridView) != null);
        final AdapterView<?> grid = (AdapterView<?>) fonts.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        View board = fonts.findViewById(R.id.paintView);
        draw(board);
        fonts.findViewById(R.id.btnDone).performClick();
        assertEquals(1, done(grid));

        // a font file from the device's storage makes the next glyphs
        File ttf = new File(Environment.getExternalStorageDirectory(), "DejaVuSans.ttf");
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), ttf.toPath());
        fonts.findViewById(R.id.btnChooseTypeface).performClick();
        pick(fonts, ttf);
        fonts.findViewById(R.id.btnAuto).performClick();
        waitFor(() -> done(grid) >= 4);
        fonts.findViewById(R.id.btnStop).performClick();
        fonts.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ListView list = (ListView) fonts.findViewById(R.id.fontListView);
        waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == 1);
        GcodeFont font = (GcodeFont) list.getAdapter().getItem(0);
        assertEquals("Mine", font.name);
        assertTrue(font.getCharCount() >= 4);
        for (char c : "0123".toCharArray()) System.out.println("P7 " + c + " " + java.util.Arrays.toString(font.getChar(c).getPath().toArray()));

        // preview from the long-press actions
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PreviewFontActivity preview = start(PreviewFontActivity.class, shadowOf(fonts).getNextStartedActivity());
        assertEquals(font.getCharCount(), ((AdapterView<?>) preview.findViewById(R.id.gridView)).getAdapter().getCount());

        // chosen: its file name goes back to the page, which saves it
        click(list, 0);
        fonts.findViewById(R.id.btnSelectFonts).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).getResultCode());
        Intent result = shadowOf(fonts).getResultIntent();
        assertArrayEquals(new String[]{"Mine.gfont"}, result.getStringArrayExtra("fontFileName"));
        shadowOf(page).receiveResult(browse, Activity.RESULT_OK, result);
        ((EditText) page.findViewById(R.id.editTextName)).setText("A5");
        page.findViewById(R.id.buttonSave).performClick();
        assertArrayEquals(new String[]{"Mine.gfont"},
                ((PageInfo) shadowOf(page).getResultIntent().getSerializableExtra("pageInfo")).fontPath);
    }

    @Test
    public void missingCharsAreEnteredIntoTheFontAndReturnOk() throws Exception {
        saved("Pen.gfont", "ab");
        // the note's request for the chars its text lacks
        Intent enter = new Intent(RuntimeEnvironment.getApplication(), GcodeFontActivity.class)
                .putExtra("type", 2).putExtra("fontPath", "Pen.gfont").putExtra("chars", "xy");
        GcodeFontActivity fonts = start(GcodeFontActivity.class, enter);
        waitFor(() -> fonts.findViewById(R.id.gridView) != null);
        final AdapterView<?> grid = (AdapterView<?>) fonts.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        View board = fonts.findViewById(R.id.paintView);
        for (int i = 0; i < 2; i++) {
            draw(board);
            fonts.findViewById(R.id.btnDone).performClick();
        }
        fonts.findViewById(R.id.btnDoneEdit).performClick();
        waitFor(fonts::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).getResultCode());
        GcodeFont font = new GcodeFont();
        font.fileName = "Pen.gfont";
        font.reload();
        assertEquals(4, font.getCharCount());
        assertTrue(font.getChar('y').getPath().getCoordCount() > 2);
        font.release();
    }

    @Test
    public void editorMoreOptionsImportTextAndRecoverDrawnChars() throws Exception {
        GcodeFontActivity fonts = start(GcodeFontActivity.class, null);
        fonts.findViewById(R.id.btnCreateFont).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) info.findViewById(R.id.etFontName)).setText("Hand");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> fonts.findViewById(R.id.gridView) != null);
        final AdapterView<?> grid = (AdapterView<?>) fonts.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        int count = grid.getAdapter().getCount();

        // a text file adds its new chars; More adds a text's, searches, keeps scale and pen width
        File text = new File(Environment.getExternalStorageDirectory(), "chars.txt");
        Files.write(text.toPath(), "aé ü".getBytes("UTF-8"));
        fonts.findViewById(R.id.btnImportText).performClick();
        pick(fonts, text);
        assertEquals(count + 2, grid.getAdapter().getCount());
        fonts.findViewById(R.id.btnMore).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) more.findViewById(R.id.sbPenWidth)).setProgress(4);
        ((android.widget.SeekBar) more.findViewById(R.id.sbScale)).setProgress(100);
        ((EditText) more.findViewById(R.id.etAddText)).setText("ß é");
        more.findViewById(R.id.btnAddText).performClick();
        assertEquals(count + 3, grid.getAdapter().getCount());
        fonts.findViewById(R.id.btnMore).performClick();
        more = ShadowDialog.getLatestDialog();
        ((EditText) more.findViewById(R.id.etSearch)).setText("üA");
        more.findViewById(R.id.btnSearch).performClick();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(fonts).getInt("pen_width_paint_view", 0));
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(fonts).getInt("scale_paint_view", 0));

        // a glyph drawn, then the font left unsaved: a new font recovers it
        grid.performItemClick(null, 1, 1);
        draw(fonts.findViewById(R.id.paintView));
        fonts.findViewById(R.id.btnDone).performClick();
        fonts.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        fontList(fonts, 0);
        fonts.findViewById(R.id.btnCreateFont).performClick();
        info = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) info.findViewById(R.id.etFontName)).setText("Again");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> fonts.findViewById(R.id.gridView) != null && done((AdapterView<?>) fonts.findViewById(R.id.gridView)) == 0
                && ((AdapterView<?>) fonts.findViewById(R.id.gridView)).getAdapter().getCount() > 0);
        fonts.findViewById(R.id.btnMore).performClick();
        more = ShadowDialog.getLatestDialog();
        more.findViewById(R.id.btnRecoverChars).performClick();
        final AdapterView<?> again = (AdapterView<?>) fonts.findViewById(R.id.gridView);
        waitFor(() -> done(again) == 1);
        CharItem recovered = null;
        for (int i = 0; i < again.getAdapter().getCount(); i++) {
            CharItem item = (CharItem) again.getAdapter().getItem(i);
            recovered = item.hasSource() ? item : recovered;
        }
        assertEquals('\u00fc', recovered.character);
    }

    @Test
    public void storeListsPreviewsAndDownloadsAFont() throws Exception {
        GcodeFont font = saved("Store.gfont", "abc");
        File object = new File(cloud, "drawsoft/fonts/Store.gfont");
        object.getParentFile().mkdirs();
        Files.move(font.getFile().toPath(), object.toPath());

        GcodeFontActivity fonts = start(GcodeFontActivity.class, null);
        fonts.findViewById(R.id.btnDownloadFont).performClick();
        waitFor(() -> fonts.findViewById(R.id.listView) != null);
        final ListView store = (ListView) fonts.findViewById(R.id.listView);
        waitFor(() -> store.getAdapter().getCount() == 1);
        assertEquals("Store", ((GcodeFont) store.getAdapter().getItem(0)).name);
        click(store, 0);
        PreviewFontActivity preview = start(PreviewFontActivity.class, shadowOf(fonts).getNextStartedActivityForResult().intent);
        final AdapterView<?> grid = (AdapterView<?>) preview.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        ((android.view.ViewGroup) preview.findViewById(R.id.buttonsLayout)).getChildAt(1).performClick();
        waitFor(preview::isFinishing);
        assertEquals(preview.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        fonts.onBackPressed();
        ListView list = fontList(fonts, 1);
        GcodeFont downloaded = (GcodeFont) list.getAdapter().getItem(0);
        assertEquals("Store_download.gfont", downloaded.fileName);
        assertEquals(3, downloaded.getCharCount());
    }

    @Test
    public void backupAndRecoverWithLogin() throws Exception {
        GcodeFont font = saved("Mine.gfont", "ab");
        byte[] bytes = Files.readAllBytes(font.getFile().toPath());
        GcodeFontActivity fonts = start(GcodeFontActivity.class, null);
        ListView list = fontList(fonts, 1);

        // a login without user or password is refused before any request
        fonts.findViewById(R.id.btnCloudFonts).performClick();
        Dialog sync = ShadowDialog.getLatestDialog();
        sync.findViewById(R.id.btnBackup).performClick();
        assertEquals(fonts.getString(R.string.check_user), ShadowToast.getTextOfLatestToast());
        ((EditText) sync.findViewById(R.id.etUsername)).setText("ann");
        ((EditText) sync.findViewById(R.id.etPassword)).setText("secret");
        sync.findViewById(R.id.btnBackup).performClick();
        waitFor(() -> !sync.isShowing());
        assertEquals(fonts.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        File[] users = new File(cloud, "drawsoft/user_fonts").listFiles();
        assertEquals(1, users.length);
        assertArrayEquals(bytes, Files.readAllBytes(new File(users[0], "Mine.gfont").toPath()));

        // deleted, then recovered
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, FontUtils.listFontFiles().size());
        fontList(fonts, 0);
        fonts.findViewById(R.id.btnCloudFonts).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btnRecover).performClick();
        waitFor(() -> !again.isShowing());
        assertEquals("Mine", ((GcodeFont) fontList(fonts, 1).getAdapter().getItem(0)).name);
        assertArrayEquals(bytes, Files.readAllBytes(font.getFile().toPath()));

        // with the server gone the login tells the user to check the network
        server.stop();
        fonts.findViewById(R.id.btnCloudFonts).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBackup).performClick();
        waitFor(() -> fonts.getString(R.string.check_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void partnerChannelOpensTheFontsScreenAndStartsNoService() throws Exception {
        // the app as built with meta-data PUSLISH = partner: its process starts again
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PUSLISH", "partner");
        shadowOf(app).clearStartedServices();
        app.onCreate();
        AppRunner runner = new AppRunner();
        Activity main = runner.launch();
        assertNull(runner.service);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GcodeFontActivity.class.getName(), next.getComponent().getClassName());
        GcodeFontActivity fonts = start(GcodeFontActivity.class, next);
        assertTrue(fonts.findViewById(R.id.btnCreateFont).isShown());
    }
}
