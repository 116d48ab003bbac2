/*
 * Holds the G-code tool settings for the whole process as a lazily built singleton. The first
 * getInstance reads tool size, picture limit and dpi from the default shared preferences, and
 * reset drops the instance so the next call reads them again. Export settings are kept separately
 * as a JSON array in the app's private "ExportSettings.json" file, written by saveExportSettings
 * and read by loadExportSettings.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renneria.kenjoycnc.RenneriaCNCApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class GcodeToolsSettings {
    private static GcodeToolsSettings instance;
    /**
     * These initial values are overwritten from preferences in getInstance, whose defaults match
     * them.
     */
    public int dpi = 298;
    public int unit = 1;
    public ExportGcodeSettingsItem exportSettings;
    public String lineEnding = "\r\n";
    public int pictureLimit = 3000;
    public float toolSize = 0.3f;
    /**
     * 0.03937008 is inches per millimetre, so 25.4 mm at 298 dpi is 1 inch, or 298 pixels.
     */
    public static float mmToPixels(float mm) {
        return mm * 0.03937008f * getInstance().dpi;
    }

    public static GcodeToolsSettings getInstance() {
        if (instance == null) {
            instance = new GcodeToolsSettings();

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RenneriaCNCApp.getAppContext());
            // The preferences are stored as strings and parsed here, so a non-numeric value throws
            // from getInstance.
            instance.toolSize = Float.parseFloat(sharedPrefs.getString("tool_size", "0.3"));
            instance.pictureLimit = Integer.parseInt(sharedPrefs.getString("picture_limit", "3000"));
            instance.dpi = Integer.parseInt(sharedPrefs.getString("dpi", "298"));
        }
        return instance;
    }


    public static void saveExportSettings(Context context, ExportGcodeSettingsItem[] items) {
        try {
            // MODE_PRIVATE replaces any existing file. An IOException is only printed, and the
            // caller is not told.
            FileOutputStream outputStream = context.openFileOutput("ExportSettings.json", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = gson.toJson(items, ExportGcodeSettingsItem[].class);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "utf-8");
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable file, or JSON that is malformed or parses to null, falls back to the
     * draw, laser and CNC defaults in that order.
     */
    public static ExportGcodeSettingsItem[] loadExportSettings(Context context) {
        try {
            FileInputStream inputStream = context.openFileInput("ExportSettings.json");
            Gson gson = new Gson();
            ExportGcodeSettingsItem[] items = gson.fromJson(new InputStreamReader(inputStream, "utf-8"), ExportGcodeSettingsItem[].class);
            inputStream.close();
            if (items != null)
                return items;
        } catch (IOException | JsonParseException e) {

        }

        return new ExportGcodeSettingsItem[] {
                ExportGcodeSettingsItem.getDefaultDraw(context),
                ExportGcodeSettingsItem.getDefaultLaser(context),
                ExportGcodeSettingsItem.getDefaultCnc(context)
        };
    }

    /**
     * The next getInstance builds a new instance from the current preferences.
     */
    public static void reset() {
        instance = null;
    }
}
