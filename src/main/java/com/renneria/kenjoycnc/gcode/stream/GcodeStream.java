/*
 * Empty common supertype shared by the gcode stream readers and writers.
 */
package com.renneria.kenjoycnc.gcode.stream;

public abstract class GcodeStream {
}
