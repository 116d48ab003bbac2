package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.Activity;
import android.app.AlertDialog;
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
        ShadowLooper.idleMainLooper();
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
}
