/*
 * Requests the version path with an empty parameter map and compares the reply's versionCode with
 * the installed one. Only when the reply is newer does it post a dialog to the UI thread. That
 * dialog names both versions and opens the reply's url on request. The callback's work is moved to
 * the UI thread through runOnUiThread, and it is dropped if the activity is finishing by then.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renneria.kenjoycnc.net.NetUtils;
import com.renneria.kenjoycnc.utils.Utils;

import org.json.JSONObject;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the newest version and offers it in a dialog when its versionCode is
 * higher than this app's. Nothing shows when the app is current or the server is out of reach.
 */
public class VersionUpdate {
    private static final String VERSION_PATH = "/kvenjoyweb/version";

    public static void checkForUpdate(final Activity activity) {
        // Read once before the request, so the callback compares against the installed code.
        final int currentCode = Utils.getVersionCode(activity);
        Map<String, Object> params = new HashMap<>();
        NetUtils.request(VERSION_PATH, params, new NetUtils.NetCallback() {
            @Override
            public void onResult(final JSONObject response) {
                // null when the server could not be reached
                if (response == null || response.optInt("versionCode", 0) <= currentCode) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the request ran, so no dialog is
                        // attached to a window that is going away.
                        if (!activity.isFinishing()) {
                            showUpdateDialog(activity, response);
                        }
                    }
                });
            }
        });
    }

    /**
     * The positive button opens the download url of the new version.
     */
    private static void showUpdateDialog(final Activity activity, JSONObject response) {
        final String url = response.optString("url");
        // The update_message pattern gets the new version name as {0} and the installed name as
        // {1}.
        String message = MessageFormat.format(activity.getString(R.string.update_message),
                response.optString("versionName"), Utils.getVersionName(activity));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.update_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.openUrl(activity, url);
            }
        });
        // A null listener makes the negative button only dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
