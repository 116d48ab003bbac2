/*
 * Tests the update check the app runs at start. Each test runs a local CloudServer on a free port
 * offering a chosen versionCode, commits its base URL as the server_url preference and then
 * launches the app. nextDialog then pumps the main looper until a new dialog shows or the app's
 * shared executor has gone idle. startApp must run in every test, because stopCloud stops the
 * server it creates.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renneria.kenjoycnc.stubs.CloudServer;
import com.renneria.kenjoycnc.utils.Utils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check at the app's start against the cloud stand-in: a dialog when it offers a newer
 * versionCode, nothing when the app is current or the server is out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    /**
     * The download link the server offers; accepting the dialog must start a VIEW intent carrying
     * exactly this string.
     */
    private static final String APK_URL = "http://127.0.0.1/kenjoycnc-9.9.apk";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by startApp, so stopCloud depends on every test calling it first.
     */
    private CloudServer cloud;
    private Activity main;

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Starts the app with server_url at the stand-in, which offers versionCode. */
    private void startApp(int versionCode) throws Exception {
        // Port 0 makes the server take any free port, and getBaseUrl then reports the URL the
        // preference must carry.
        cloud = new CloudServer(0, folder.getRoot());
        cloud.setVersion(versionCode, "9.9", APK_URL);
        // commit rather than apply, so the value is written before the launched app reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", cloud.getBaseUrl()).commit();
        main = new AppRunner().launch();
        // the check's request waits on the bound port until the permission prompt is answered
        cloud.start();
    }

    /** The dialog shown after the latest one once the app's background work is done (at most 5 s), or null. */
    private static AlertDialog nextDialog() throws InterruptedException {
        // Whatever dialog is already latest counts as old; only a different one that is showing is
        // returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // 250 rounds of 20 ms give the 5 s limit.
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            // done is sampled before the looper runs, so a dialog posted by the last background
            // task is still caught in this round before the loop breaks.
            boolean done = RenneriaCNCApp.executor.getActiveCount() == 0 && RenneriaCNCApp.executor.getQueue().isEmpty();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != before && dialog.isShowing()) {
                return dialog;
            }
            if (done) {
                break;
            }
        }
        return null;
    }

    /**
     * Offering this code plus one counts as newer; offering it unchanged counts as current.
     */
    private int appVersionCode() {
        return Utils.getVersionCode(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        startApp(appVersionCode() + 1);
        AlertDialog dialog = nextDialog();
        assertNotNull(dialog);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // The message must name the offered version string passed to setVersion.
        assertTrue(message.getText().toString().contains("9.9"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(APK_URL, download.getDataString());
    }

    @Test
    public void nothingWhenCurrentOrServerOutOfReach() throws Exception {
        startApp(appVersionCode());
        assertNull(nextDialog());

        // Once the server is stopped, the request cannot connect, so the check is run again
        // directly and must show nothing as well.
        cloud.stop();
        VersionUpdate.checkForUpdate(main);
        assertNull(nextDialog());
    }
}
