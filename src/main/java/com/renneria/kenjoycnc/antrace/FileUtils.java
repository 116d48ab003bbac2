/*
 * Holds shared static strings: a path separator, an image file extension and a key name.
 */
package com.renneria.kenjoycnc.antrace;

public class FileUtils {
    public static String separator = "/";
    public static String imageExtension = ".png";

    public static String fileNameKey = "FILE_NAME";
}
