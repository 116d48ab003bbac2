/*
 * Settings for one run: source path, file type and threshold.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import com.renneria.kenjoycnc.gcodeTools.FileType;

public class Config {
    public String path;
    public FileType fileType;
    public int threshold = 127;
}
