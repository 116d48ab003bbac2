/*
 * Converts a picture into parallel scan-line paths. prepare loads the pixels, binarizes them at
 * config.threshold, turns the lines-per-millimetre field into a pixel spacing and has LinesPath
 * scan horizontally or vertically as the radio buttons choose, applying the result flipped on Y.
 * Scan direction, sort flag and line text persist as JSON, and the sort flag and tool size also
 * reach the generator.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.PathGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.LinesPath;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;
import com.renneria.kenjoycnc.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FillProcesser extends PictureProcesser {
    private RadioButton rbHorizontal;
    private RadioButton rbVertical;
    private CheckBox cbSortPaths;
    private EditText etLinesMM;

    public FillProcesser(GcodeToolsActivity activity, PreviewView previewView) {
        super(activity, previewView);
    }


    @Override
    public View createOptionsView(ViewGroup parent) {
        this.rootView = LayoutInflater.from(this.activity).inflate(R.layout.layout_fill_processer, parent, true);
        this.rbVertical = (RadioButton) this.rootView.findViewById(R.id.rbVertical);
        this.rbHorizontal = (RadioButton) this.rootView.findViewById(R.id.rbHorizontal);
        this.cbSortPaths = (CheckBox) this.rootView.findViewById(R.id.cbSortPaths);
        this.etLinesMM = (EditText) this.rootView.findViewById(R.id.etLinesMM);
        JSONObject stateJson = loadState();
        if (stateJson != null) {
            (stateJson.optInt("scan_type") == 1 ? this.rbHorizontal : this.rbVertical).setChecked(true);
            this.cbSortPaths.setChecked(stateJson.optBoolean("sort_paths"));
            this.etLinesMM.setText(stateJson.optString("lines"));
        }
        return this.rootView;
    }


    @Override
    public void prepare(Config config) {
        super.prepare(config);
        loadPixels();
        if (this.pixels == null) {
            return;
        }
        // The pixel array is dropped right after binarizing, so only the binary array is held
        // while scanning.
        byte[] binary = NativeLib.binaryzation(pixels, config.threshold);
        pixels = null;
        Utils.runGc();
        // The field is lines per millimetre. Empty, zero or a negative value ends prepare without
        // applying paths; run still reports finished.
        int lines = (int) Utils.readFloatFromText(this.etLinesMM);
        if (lines <= 0) {
            return;
        }
        // Pixel distance between lines: if 1 mm is 10 pixels and lines is 4, spacing is 2.5,
        // passed to LinesPath as 2.
        float spacing = GcodeToolsSettings.mmToPixels(1.0F) / lines;
        LinesPath linesPath = new LinesPath(binary, imageWidth, (int) spacing);
        List<Path> paths;
        if (this.rbHorizontal.isChecked()) {
            paths = linesPath.scanHorizontal();
        } else {
            paths = linesPath.scanVertical();
        }
        if (!this.stopped) {
            applyPaths(paths, true);
        }
    }

    @Override
    public JSONObject saveState() throws JSONException {
        JSONObject json = new JSONObject();
        // Horizontal is stored as 1 and vertical as 2, matching the check in createOptionsView.
        json.put("scan_type", this.rbHorizontal.isChecked() ? 1 : 2);
        json.put("sort_paths", this.cbSortPaths.isChecked());
        // Stores the field's text, which createOptionsView reads back with optString.
        json.put("lines", this.etLinesMM.getText());
        return json;
    }

    @Override
    public AbstractGcodeGenerator createGenerator() {
        // Unlike PictureProcesser's generator, this one also passes the tool size and the sort
        // flag.
        return new PathGcodeGenerator(previewView.getGcodePaths(), GcodeToolsSettings.getInstance().toolSize, this.cbSortPaths.isChecked());
    }


}
