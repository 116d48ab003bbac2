/*
 * Holds one export profile as public mutable fields, with factories for default laser, drawing and
 * CNC profiles; the export dialog edits these fields and GcodeToolsSettings saves them.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.content.Context;

import com.renneria.kenjoycnc.NotProguard;
import com.renneria.kenjoycnc.R;

@NotProguard
public class ExportGcodeSettingsItem {
    public String name;
    public int s;
    public int feedRate;

    public float toolOnDelay;
    public float toolOffDelay;

    public float cutZ;
    public float travelZ;
    public int cutFeedRate;

    public GcodeToolType type;

    public String toolOnCmd;
    public String toolOffCmd;

    /**
     * Laser defaults leave both delays and both Z heights at zero, the float default.
     */
    public static ExportGcodeSettingsItem getDefaultLaser(Context context) {
        ExportGcodeSettingsItem item = new ExportGcodeSettingsItem();
        item.name = context.getString(R.string.laser_machine);
        item.s = 1000;
        item.feedRate = 1000;
        item.cutFeedRate = 300;
        item.toolOnCmd = "M3";
        item.toolOffCmd = "M5";
        item.type = GcodeToolType.Laser;
        return item;
    }

    /**
     * Drawing adds on and off delays of 0.1 and leaves the Z heights at zero.
     */
    public static ExportGcodeSettingsItem getDefaultDraw(Context context) {
        ExportGcodeSettingsItem item = new ExportGcodeSettingsItem();
        item.name = context.getString(R.string.draw_machine);
        item.s = 1000;
        item.feedRate = 3000;
        item.cutFeedRate = 3000;
        item.toolOnCmd = "M3";
        item.toolOffCmd = "M5";
        item.toolOnDelay = 0.1f;
        item.toolOffDelay = 0.1f;
        item.type = GcodeToolType.Drawing;
        return item;
    }

    /**
     * CNC cuts at -2 and travels at 2 with a cut feed of 50, and its delays stay zero.
     */
    public static ExportGcodeSettingsItem getDefaultCnc(Context context) {
        ExportGcodeSettingsItem item = new ExportGcodeSettingsItem();
        item.name = context.getString(R.string.cnc_machine);
        item.s = 1000;
        item.feedRate = 300;
        item.toolOnCmd = "M3";
        item.toolOffCmd = "M5";
        item.cutZ = -2.0f;
        item.travelZ = 2.0f;
        item.cutFeedRate = 50;
        item.type = GcodeToolType.Cnc;
        return item;
    }

    /**
     * Returns name, which the dialog's ArrayAdapter shows as the text of each spinner entry.
     */
    @Override
    public String toString() {
        return name;
    }
}
