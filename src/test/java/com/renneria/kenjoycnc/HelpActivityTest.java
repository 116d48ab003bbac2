/*
 * Opens Help from the action bar menu and checks the screen against the app's own sources. It
 * checks the version line against Utils.getVersionName and the help text against the help.txt
 * asset. It also checks that the home button starts a VIEW intent for a web address.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.renneria.kenjoycnc.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.MessageFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Menu Help shows the version line and the help text; the home button opens the site.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void menuHelpShowsVersionAndHelpText() throws Exception {
        Activity main = new AppRunner().launch();
        // the Help item of the action bar's menu
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.help, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        // The expected line is built with the same version string resource and MessageFormat, so
        // only the substitution is tested.
        String versionName = Utils.getVersionName(help);
        assertNotNull(versionName);
        TextView version = (TextView) help.findViewById(R.id.tvVersion);
        assertEquals(MessageFormat.format(help.getString(R.string.version), versionName), version.getText().toString());

        // Reads the asset as UTF-8 and compares it whole; the check for "Settings" makes sure the
        // file is not empty.
        String helpText = IOUtils.readStreamAsString(help.getAssets().open("help.txt"), "utf-8");
        assertTrue(helpText.contains("Settings"));
        assertEquals(helpText, ((TextView) help.findViewById(R.id.tvHelp)).getText().toString());

        // clickHome takes a View argument, and null is passed since the method is called directly.
        help.clickHome(null);
        Intent site = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getData().getScheme().startsWith("http"));
    }
}
