/*
 * Brings the app up under Robolectric and drives it as a user would. launch replays the first
 * service the application started and hands its binder to later bindService calls. It then sets up
 * the launcher activity and answers the permission flow. connectWifi needs launch first because it
 * uses the stored activity; shownTexts and waitFor are static.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renneria.kenjoycnc.stubs.GrblMachine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does under Robolectric: the services RenneriaCNCApp starts, then the
 * launcher activity of the manifest, with the permission prompt answered as a user would.
 */
public class AppRunner {
    public ServiceController<? extends Service> service;
    public ActivityController<? extends Activity> activity;

    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first recorded start is replayed; Robolectric records startService instead of
        // running the service.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class), started).create().startCommand(0, 1);
            IBinder binder = service.get().onBind(started);
            // Registered before the activity is built, so a bind made during its startup gets this
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), binder);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup();
        // Runs tasks posted during startup, so a dialog they show exists before allowPermissions
        // looks for it.
        ShadowLooper.idleMainLooper();
        allowPermissions();
        return activity.get();
    }

    /** Presses OK on the app's explanation, then allows what the system asks for. */
    public void allowPermissions() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // Idling after the click lets any permission request it causes be recorded before it is
        // read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Robolectric shows no system prompt, so the grant is made on the application and an
        // all-granted result is delivered to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /** The texts a user sees on a screen, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view ends the walk, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents count; empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // each failed check idles the looper and sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs tasks posted by whatever made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** Menu Connect, Wi-Fi, a free port and Listen; the GRBL stand-in connects to it. */
    public GrblMachine connectWifi() throws Exception {
        Activity main = activity.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.connect));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWifi).performClick();
        // The Wi-Fi screen is only recorded as started, so it is built here from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        final Activity wifi = Robolectric.buildActivity(WifiConnectionActivity.class, intent).setup().get();
        int port;
        // Port 0 makes the system choose a free port; the socket is closed at once so the app can
        // listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ((EditText) wifi.findViewById(R.id.editTextPort)).setText(String.valueOf(port));
        wifi.findViewById(R.id.btnListen).performClick();
        GrblMachine machine = GrblMachine.connectTcp(port);
        // Waiting for the Wi-Fi screen to finish lets its side of the connection complete before
        // the machine is returned.
        waitFor("Wi-Fi connected", wifi::isFinishing);
        return machine;
    }
}
