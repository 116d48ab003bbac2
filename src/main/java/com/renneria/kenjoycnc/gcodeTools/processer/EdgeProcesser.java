/*
 * Converts a picture into closed outline paths by tracing the thresholded image. prepare decodes
 * the bitmap, thresholds it, traces it natively into a tree of path nodes linked by childPath and
 * siblingPath, then walks that tree with buildPaths to turn each curve into a Path. Each outline
 * is then simplified with a tolerance from the optimize seek bar and applied without a Y flip.
 * Progress is 0.1 after tracing, 0.1 to 0.5 while building and 0.5 to 0.8 while simplifying, with
 * countCurves sizing the middle stage.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renneria.kenjoycnc.Constants;
import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.antrace.Objects.curve;
import com.renneria.kenjoycnc.antrace.Objects.dpoint;
import com.renneria.kenjoycnc.antrace.Objects.path;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EdgeProcesser extends PictureProcesser {
    private SeekBar optimizeSeekBar;
    /**
     * containsPoint skips any outline whose start point matches an entry here; prepare clears the
     * list before each trace.
     */
    private List<dpoint> usedPoints = new ArrayList<>();
    /**
     * Progress counters for buildPaths: totalCount comes from countCurves and doneCount rises by
     * one per outline.
     */
    private int doneCount, totalCount;

    public EdgeProcesser(GcodeToolsActivity gcodeToolsActivity, PreviewView previewView) {
        super(gcodeToolsActivity, previewView);
    }

    /**
     * Counts the nodes buildPaths can draw: each node on the childPath chain whose childPath is
     * not null, plus those on its sibling chains. For a chain A to B to C with no siblings the
     * count is 2.
     */
    private int countCurves(path node) {
        int cnt = 0;
        while (node.childPath != null) {
            cnt++;
            if (node.siblingPath != null) {
                cnt += countCurves(node.siblingPath);
            }
            node = node.childPath;
        }
        return cnt;
    }

    private void buildPaths(path root, List<Path> outlines) {
        curve curve;
        path node = root;
        // Walks the childPath chain and each node's sibling chain. The last node, which has a null
        // childPath, is never drawn.
        while (node.childPath != null) {
            curve = node.curve;
            // The last segment's end point starts the outline, so the closed curve begins where it
            // ends and each segment continues from the previous end.
            dpoint start = curve.controlPoints[(curve.segmentCount - 1)][2];
            if (!containsPoint(start.x, start.y)) {
                Path outline = Path.obtain();
                outline.moveTo((float) start.x, (float) start.y);
                for (int j = 0; j < curve.segmentCount; j++) {
                    dpoint p0 = curve.controlPoints[j][0];
                    dpoint p1 = curve.controlPoints[j][1];
                    dpoint p2 = curve.controlPoints[j][2];
                    // Segments tagged cornerTag are drawn as two straight lines. Segments tagged
                    // bezierTag are drawn as a cubic through points 0, 1 and 2, flattened at
                    // CURVE_PRECISION.
                    if (curve.tags[j] == curve.cornerTag) {
                        outline.lineTo((float) p1.x, (float) p1.y);
                        outline.lineTo((float) p2.x, (float) p2.y);
                    } else if (curve.tags[j] == curve.bezierTag) {
                        outline.cubicTo((float) p0.x, (float) p0.y, (float) p1.x, (float) p1.y, (float) p2.x, (float) p2.y, Constants.CURVE_PRECISION);
                    }
                }
                outline.close();
                outlines.add(outline);
                // totalCount is at least 1 here, since the root was counted when its childPath is
                // not null. The post-increment makes the first outline report 0.1; with 4 outlines
                // the reports are 0.1, 0.2, 0.3 and 0.4.
                notifyProgress(0.1F + 0.4F * ((float) this.doneCount++ / this.totalCount));
                path siblingPath = node.siblingPath;
                if (siblingPath != null) {
                    buildPaths(siblingPath, outlines);
                }
            }
            node = node.childPath;
        }
    }

    private boolean containsPoint(double dx, double dy) {
        for (dpoint point : this.usedPoints) {
            if ((point.x == dx) && (point.y == dy)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public View createOptionsView(ViewGroup parent) {
        // With attachToRoot true, inflate returns parent itself, so rootView is parent and the
        // seek bar is looked up within it.
        this.rootView = LayoutInflater.from(this.activity).inflate(R.layout.layout_svg_processer, parent, true);
        this.optimizeSeekBar = ((SeekBar) this.rootView.findViewById(R.id.seekBarOptimize));
        this.optimizeSeekBar.setOnTouchListener(this.touchListener);
        JSONObject state = loadState();
        if (state != null) {
            // optInt gives 0 when the key is absent.
            this.optimizeSeekBar.setProgress(state.optInt("simplify"));
        }
        return this.rootView;
    }

    @Override
    public void prepare(Config config) {
        super.prepare(config);
        Bitmap bitmap = loadBitmap();
        // Source and destination are the same bitmap, so thresholding overwrites the decoded image
        // before tracing.
        NativeLib.threshold(bitmap, config.threshold, bitmap);
        path root = NativeLib.traceImage(bitmap, 2, 0.2F);
        notifyProgress(0.1F);
        List<Path> list = new ArrayList<>();
        this.usedPoints.clear();
        // With no traced tree the list stays empty and an empty path set is applied.
        if (root != null) {
            this.totalCount = countCurves(root);
            this.doneCount = 0;
            buildPaths(root, list);
        }
        // The optimize seek bar yields the simplify tolerance, with bounds 0.05 and 5.0.
        float simplify = GcodeToolsUtils.mapSeekBarValue(this.optimizeSeekBar, 0.05F, 5.0F, false);
        // Float counters keep i / count fractional; with 4 paths the reports are 0.5, 0.575, 0.65
        // and 0.725, and an empty list skips the loop.
        float count = list.size(), i = 0;
        while (i < count) {
            list.get((int) i).simplify(simplify);
            notifyProgress(0.5F + 0.3F * (i / count));
            i++;
        }
        // A cancel during tracing or simplifying leaves the preview unchanged.
        if (!this.stopped) {
            applyPaths(list, false);
        }
    }

    @Override
    public JSONObject saveState() throws JSONException {
        JSONObject json = new JSONObject();
        // Stores the seek bar position, which createOptionsView restores.
        json.put("simplify", this.optimizeSeekBar.getProgress());
        return json;
    }

}
