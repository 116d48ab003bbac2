/*
 * Machine kinds that ExportGcodeDialog switches on to choose which fields to show.
 */
package com.renneria.kenjoycnc.gcodeTools;

import com.renneria.kenjoycnc.NotProguard;

@NotProguard
public enum GcodeToolType {
    Laser,
    Drawing,
    Cnc,
}
