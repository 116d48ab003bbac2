package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Menu Settings shows the keys the code reads with its defaults; a dpi typed there changes the
 * pixel scale of the next export.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void forgetSettings() {
        // GcodeToolsSettings is process-wide: leave it to reread the defaults
        GcodeToolsSettings.reset();
    }

    private static String text(SettingsActivity settings, String key) {
        return ((EditTextPreference) settings.findPreference(key)).getText();
    }

    @Test
    public void dpiChangedInSettingsScalesNextExport() throws Exception {
        Activity main = new AppRunner().launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertTrue(((CheckBoxPreference) settings.findPreference("keep_screen_on")).isChecked());
        assertEquals("0.3", text(settings, "tool_size"));
        assertEquals("3000", text(settings, "picture_limit"));
        assertEquals("298", text(settings, "dpi"));
        assertEquals("2", text(settings, "simplify_paint_path"));
        assertEquals("", text(settings, "server_url"));
        assertEquals(298 * 0.03937008f * 10, GcodeToolsSettings.mmToPixels(10), 0.01);

        // tap "dpi", type 600, press OK
        EditTextPreference dpi = (EditTextPreference) settings.findPreference("dpi");
        ListView list = settings.getListView();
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

        assertEquals("600", text(settings, "dpi"));
        assertEquals(600 * 0.03937008f * 10, GcodeToolsSettings.mmToPixels(10), 0.01);
    }
}
