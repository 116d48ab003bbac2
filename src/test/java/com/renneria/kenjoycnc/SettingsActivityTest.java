/*
 * Opens Settings from the menu, checks each preference's default, then changes dpi through the
 * preference's own dialog. exportedWidth measures a 600-pixel line at the current dpi before and
 * after the change. GcodeToolsSettings holds process-wide state, so it is reset after each test.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Menu Settings shows the keys the code reads with its defaults; a dpi typed there changes the
 * pixel scale of the next export.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Without the reset, the dpi of 600 typed here would carry into later tests.
     */
    @After
    public void forgetSettings() {
        // GcodeToolsSettings is process-wide: leave it to reread the defaults
        GcodeToolsSettings.reset();
    }

    private static String text(SettingsActivity settings, String key) {
        return ((EditTextPreference) settings.findPreference(key)).getText();
    }

    /** Width in mm of a 600-pixel picture line handed to the export preview as the processers hand theirs. */
    private static float exportedWidth(Context context) {
        Path line = Path.obtain();
        line.moveTo(0, 0);
        line.lineTo(600, 0);
        List<Path> paths = new ArrayList<>();
        paths.add(line);
        PreviewView preview = new PreviewView(context);
        // Hands the paths to the preview as processers do; getObjectWidth then gives the scaled
        // width.
        preview.setPaths(paths, true);
        return preview.getObjectWidth();
    }

    @Test
    public void dpiChangedInSettingsScalesNextExport() throws Exception {
        Activity main = new AppRunner().launch();
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertTrue(((CheckBoxPreference) settings.findPreference("keep_screen_on")).isChecked());
        assertEquals("0.3", text(settings, "tool_size"));
        assertEquals("3000", text(settings, "picture_limit"));
        assertEquals("298", text(settings, "dpi"));
        assertEquals("2", text(settings, "simplify_paint_path"));
        assertEquals("", text(settings, "server_url"));
        assertEquals(600 * 25.4f / 298, exportedWidth(main), 0.01);

        // tap "dpi", type 600, press OK
        EditTextPreference dpi = (EditTextPreference) settings.findPreference("dpi");
        ListView list = settings.getListView();
        // Finds the dpi row by identity and clicks it, so the preference opens its dialog as a tap
        // would.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == dpi) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(dpi.getDialog().isShowing());
        dpi.getEditText().setText("600");
        ((AlertDialog) dpi.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The saved text and the next export both pick up 600, with no restart between.
        assertEquals("600", text(settings, "dpi"));
        assertEquals(25.4f, exportedWidth(main), 0.01);
    }
}
