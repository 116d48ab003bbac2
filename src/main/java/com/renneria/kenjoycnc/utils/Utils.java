/*
 * Static helpers used across the app. They parse a float from an input field, find or create
 * working directories, format elapsed time and read the package version. They also copy arrays
 * into native-order direct buffers for OpenGL, show simple alert dialogs, open a URL and take a
 * file's extension. The methods keep no state of their own apart from the shared number format,
 * and each can be called on its own.
 */
package com.renneria.kenjoycnc.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class Utils {
    /**
     * Prints up to three fraction digits and drops trailing zeros, so 1.5 prints as "1.5" and 2.0
     * as "2". The field is public and not final, so any caller can replace it for every other
     * user.
     */
    public static NumberFormat numberFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance());
    /**
     * An empty field and text that is not a number both give 0, the same result as a typed "0".
     */
    public static float readFloatFromText(EditText editText) {
        String strValue = editText.getText().toString();
        if (!TextUtils.isEmpty(strValue)) {
            try {
                return Float.parseFloat(strValue);
            }catch (NumberFormatException e){
                return 0;
            }
        }
        return 0;
    }

    /**
     * Builds the path under external storage when it is mounted, otherwise under the app's private
     * files directory. It then creates any missing directories on the way. The mkdirs result is
     * not checked, so the returned File can point at a directory that does not exist.
     */
    public static File getOrCreateDir(String sdCardSubPath) {
        File result;
        Context context = RenneriaCNCApp.getAppContext();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdCard = Environment.getExternalStorageDirectory();
            result = new File(sdCard, sdCardSubPath);
        } else {
            File filesDir = context.getFilesDir();
            String path = filesDir.getAbsolutePath() + File.separator + sdCardSubPath;
            result = new File(path);
        }
        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each padded to at least two digits, and
     * drops leftover milliseconds. Example: 3,725,000 ms is 3725 s, which gives 1 h, 2 min and 5
     * s, so "01:02:05". Hours are not wrapped at 24 and may run past two digits.
     */
    public static String formatDuration(long millis) {
        int totalLen = 2;
        // The doubled percent becomes a literal percent sign, so this builds the pattern "%02d".
        String formatStr = String.format("%%0%dd", totalLen);

        long second = millis / 1000;

        long oneHour = (60 * 60);
        long hour = second / oneHour;
        String result = String.format(formatStr, hour);
        second = second % oneHour;

        long minute = second / 60;
        result += ":" + String.format(formatStr, minute);
        second = second % 60;

        result += ":" + String.format(formatStr, second);
        return result;
    }

    /**
     * Falls back to a fixed placeholder string when the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        String version;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknow";
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        int version;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = 0;
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the "gcode" folder under whichever root getOrCreateDir picks, creating it if needed.
     */
    public static String getGcodeDirPath() {
        File gcodeDir = getOrCreateDir("gcode");
        return gcodeDir.getAbsolutePath();
    }

    /**
     * Copies the array into a direct buffer of the same length in native byte order. It then
     * rewinds to position 0 so reads start at the first byte, which OpenGL pointer calls expect.
     */
    public static ByteBuffer toDirectByteBuffer(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    /**
     * Runs pending finalizers before asking for a collection; both are only requests to the
     * runtime.
     */
    public static void runGc() {
        System.runFinalization();
        System.gc();
    }

    /**
     * A float takes 4 bytes, so 6 floats need a 24-byte direct buffer, seen through a FloatBuffer
     * view. The position is reset after the put so readers start at the first value.
     */
    public static FloatBuffer toDirectFloatBuffer(float[] data) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(data);
        floatBuffer.position(0);
        return floatBuffer;
    }

    /**
     * msgId is a string resource id; the single OK button only dismisses the dialog.
     */
    public static void showMessageDialog(Context context, int msgId) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.ok, listener);
        builder.create().show();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument,
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void showConfirmDialog(Context context, int msgId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, listener);
        builder.create().show();
    }

    /**
     * Hands the URL to any activity that can view it; startActivity throws
     * ActivityNotFoundException when none can.
     */
    public static void openUrl(Context context,String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Returns the text after the last dot. Without a dot, lastIndexOf gives -1 and the whole name
     * comes back. Examples: "a.tar.gz" gives "gz", and "name." gives an empty string.
     */
    public static String getExtension(String fileName) {
        int start = fileName.lastIndexOf(".");
        return fileName.substring(start + 1);
    }
    /**
     * Uses mkdir, so only the last path level is created. Returns null when external storage is
     * not mounted, whereas getOrCreateDir falls back to private storage.
     */
    public static File getNoteDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String rootDir = Environment.getExternalStorageDirectory().getPath();
            File rootPath = new File(rootDir, "note");
            if (!rootPath.exists()) {
                rootPath.mkdir();
            }
            return rootPath;
        }
        return null;
    }
}
