/*
 * Wraps a bitmap as an ImageSpan for drawing in text, and keeps the Path list the bitmap was made
 * from so callers can read the paths back and free both together.
 */
package com.renneria.kenjoycnc.drawTools;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.List;

public class WordSpan extends ImageSpan {
    private List<Path> paths;
    private Bitmap bitmap;

    public WordSpan(Context context, Bitmap bitmap, int verticalAlignment, List<Path> paths) {
        super(context, bitmap, verticalAlignment);
        this.paths = paths;
        this.bitmap = bitmap;
    }

    public List<Path> getPaths() {
        return paths;
    }

    /**
     * Frees the paths and recycles the bitmap, so the span must not be drawn again after this
     * call.
     */
    public void release() {
        GcodeToolsUtils.releasePaths(paths);
        bitmap.recycle();
    }
}
