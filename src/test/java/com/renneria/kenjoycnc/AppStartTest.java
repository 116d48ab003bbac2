/*
 * Checks the first screen after a full launch: the activity type and its controller, and the three
 * tab titles in order. It also checks for macro rows that mention M3 and M5, a log list with an
 * adapter, and the settings, connect and help menu items.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheMainScreenWithItsTabsMacrosAndMenu() throws Exception {
        Activity activity = new AppRunner().launch();
        assertTrue(activity instanceof ControllerActivity);
        // the service is started and bound: the wrappers have their controller
        assertNotNull(((ControllerActivity) activity).getController());

        TabHost tabHost = (TabHost) activity.findViewById(R.id.tabHost);
        String[] tabs = {"Controller", "File", "Command"};
        for (int i = 0; i < tabs.length; i++) {
            // Each tab's label is read from its android.R.id.title view.
            TextView title = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            assertEquals(tabs[i], title.getText().toString());
        }
        ListView macroList = (ListView) activity.findViewById(R.id.listViewMacros);
        StringBuilder macros = new StringBuilder();
        for (int i = 0; i < macroList.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row, so rows off screen are included; the
            // texts of all rows are joined into one string.
            macros.append(AppRunner.shownTexts(macroList.getAdapter().getView(i, null, macroList)));
        }
        // The joined text is the failure message, so a miss shows what the macros held.
        assertTrue(macros.toString(), macros.indexOf("M3") >= 0 && macros.indexOf("M5") >= 0);
        assertNotNull(((ListView) activity.findViewById(R.id.listViewLogs)).getAdapter());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.settings));
        assertNotNull(menu.findItem(R.id.connect));
        assertNotNull(menu.findItem(R.id.help));
    }
}
