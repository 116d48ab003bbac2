/*
 * Process-wide application object. onCreate records the singleton, uses the AsyncTask pool as the
 * shared executor, and loads sender settings from a private JSON file. It then reads the publish
 * channel from manifest meta-data and starts CoreService unless the channel is partner. The static
 * getters depend on onCreate having run; saveFile and readFile handle the app's private files, and
 * exitApp stops the service and the path pool before killing the process.
 */
package com.renneria.kenjoycnc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;
import com.renneria.kenjoycnc.model.SenderSettings;
import com.renneria.kenjoycnc.services.CoreService;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class RenneriaCNCApp extends Application {
    private static final String TAG = "RenneriaCNCApp";
    private static RenneriaCNCApp instance = null;

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    private static final int maxPoolSize = cpuCount * 2 + 1;

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
    /**
     * Assigned in onCreate; FileModeWrapper's transfer worker runs on it.
     */
    public static ThreadPoolExecutor executor;

    private SenderSettings senderSettings;

    private String publishChannel;

    /**
     * Looks up a string resource by name. getIdentifier returns 0 for an unknown name, which gives
     * null.
     */
    public static String getStringResourceByName(String key) {
        int resId = getAppContext().getResources().getIdentifier(key, "string",
                getAppContext().getPackageName());
        if (resId != 0) {
            return getAppContext().getString(resId);
        } else {
            return null;
        }
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static RenneriaCNCApp getInstance() {
        return instance;
    }

    private void readPublishChannel() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing PUSLISH key gives standard. If the package lookup fails, the channel stays
            // null and the service is still started.
            publishChannel = appInfo.metaData.getString("PUSLISH", "standard");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!"partner".equals(publishChannel)) {
            startService(new Intent(this, CoreService.class));
        }

    }

    public String getPublishChannel() {
        return publishChannel;
    }

    /**
     * MODE_PRIVATE replaces any earlier contents. The writer is flushed before the stream closes
     * so buffered text reaches the file; returns false on any write error.
     */
    public boolean saveFile(String fileName, String data) {
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        boolean result = true;
        try {
            fos = openFileOutput(fileName, Context.MODE_PRIVATE);

            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(data);
            bw.flush();

        } catch (IOException e) {
            e.printStackTrace();
            result = false;

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Lines are joined without separators, so a file holding a, a line break and b reads back as
     * ab.
     */
    public String readFile(String fileName) {
        InputStreamReader in = null;
        BufferedReader br = null;

        String data = null;
        try  {
            in = new InputStreamReader(openFileInput(fileName));
            br = new BufferedReader(in);
            StringBuffer result = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

            data = result.toString();
        } catch (IOException e) {
            // A missing or unreadable file yields null
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return  data;
    }

    /**
     * Stops CoreService and shuts down Path.POOL, then kills this process, so any work still
     * running ends with it.
     */
    public void exitApp() {
        stopService(new Intent(this, CoreService.class));
        Path.POOL.shutdown();

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getAppContext and getInstance work for the code that follows.
        instance = this;
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Gson gson = new Gson();
        // No saved file means default settings; otherwise the JSON is parsed into SenderSettings.
        String json = readFile("SenderSettings.json");
        if (json == null) {
            senderSettings = new SenderSettings();

        } else {
            senderSettings = gson.fromJson(json, SenderSettings.class);
        }

        // Called last, so the settings are loaded before CoreService is started.
        readPublishChannel();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
