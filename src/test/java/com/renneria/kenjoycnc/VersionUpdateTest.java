package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renneria.kenjoycnc.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check at the app's start: a dialog when the server offers a newer versionCode,
 * nothing when the app is current or the server is out of reach. The server here answers the
 * version path on 127.0.0.1 once the start screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    private static final String APK_URL = "http://127.0.0.1/kenjoycnc-9.9.apk";
    private HttpServer server;
    private Activity main;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch answered = new CountDownLatch(1);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String startServer(final int versionCode) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kvenjoyweb/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    started.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                byte[] body = ("{\"versionCode\": " + versionCode + ", \"versionName\": \"9.9\", \"url\": \"" + APK_URL + "\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
                answered.countDown();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the app and returns the dialog that shows after the start, or null within waitMs. */
    private AlertDialog startApp(String serverUrl, long waitMs) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", serverUrl).commit();
        main = new AppRunner().launch();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        started.countDown();
        answered.await(10, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != before && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private int appVersionCode() {
        return Utils.getVersionCode(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        AlertDialog dialog = startApp(startServer(appVersionCode() + 1), 5000);
        assertNotNull(dialog);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("9.9"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertNotNull(download);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(APK_URL, download.getDataString());
    }

    @Test
    public void currentVersionShowsNothing() throws Exception {
        assertNull(startApp(startServer(appVersionCode()), 1000));
    }

    @Test
    public void serverOutOfReachShowsNothing() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        answered.countDown();
        assertNull(startApp("http://127.0.0.1:" + port, 1000));
    }
}
