/*
 * Shared app-wide settings held in mutable static fields.
 */
package com.renneria.kenjoycnc;

public class Constants {
  public static String appName = "drawsoft";

  public static float CURVE_PRECISION = 0.05f;

  public static String BUCKET_NAME = "drawsoft";
}
