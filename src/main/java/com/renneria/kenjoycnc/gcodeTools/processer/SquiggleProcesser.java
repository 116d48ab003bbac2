/*
 * Converts a picture into squiggle line paths through GcodeToolsUtils.squigglePaths. Four controls
 * set the parameters: a spinner of lines per millimetre, turned into a pixel spacing, and seek
 * bars for ymult, xstep and smooth, each mapped to a range. Control positions persist as JSON, and
 * resetDefaults is used when nothing is saved. prepare loads pixels, builds the paths, reports
 * half progress and applies them flipped on Y.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SquiggleProcesser extends PictureProcesser {
    private SeekBar xstepSeekBar;
    private SeekBar smoothSeekBar;
    private Spinner linesSpinner;
    private SeekBar ymultSeekBar;

    public SquiggleProcesser(GcodeToolsActivity gcodeToolsActivity, PreviewView previewView) {
        super(gcodeToolsActivity, previewView);
    }

    @Override
    public View createOptionsView(ViewGroup parent) {
        this.rootView = LayoutInflater.from(this.activity).inflate(R.layout.layout_squiggle, parent, true);
        this.linesSpinner = ((Spinner) this.rootView.findViewById(R.id.spinnerLines));
        this.ymultSeekBar = ((SeekBar) this.rootView.findViewById(R.id.seekBarYmult));
        this.xstepSeekBar = ((SeekBar) this.rootView.findViewById(R.id.seekBarXStep));
        this.smoothSeekBar = ((SeekBar) this.rootView.findViewById(R.id.seekBarSmooth));
        this.linesSpinner.setOnTouchListener(this.touchListener);
        this.ymultSeekBar.setOnTouchListener(this.touchListener);
        this.xstepSeekBar.setOnTouchListener(this.touchListener);
        this.smoothSeekBar.setOnTouchListener(this.touchListener);
        JSONObject jsonObject = loadState();
        if (jsonObject == null) {
            // Without saved state the controls take the positions set by resetDefaults.
            resetDefaults();
            return this.rootView;
        }
        // The spinner is restored by position, matching what saveState stores.
        this.linesSpinner.setSelection(jsonObject.optInt("lines"));
        this.ymultSeekBar.setProgress(jsonObject.optInt("ymult"));
        this.xstepSeekBar.setProgress(jsonObject.optInt("xstep"));
        this.smoothSeekBar.setProgress(jsonObject.optInt("smooth"));
        return this.rootView;
    }

    /**
     * 准备执行
     *
     * @param config 配置
     */
    @Override
    public void prepare(Config config) {
        super.prepare(config);
        loadPixels();
        if (this.pixels == null) {
            return;
        }
        // The selected item is parsed as an integer, so each spinner entry must be integer text.
        int lineNum = Integer.parseInt((String) this.linesSpinner.getSelectedItem());
        float pixelsPerMm = GcodeToolsSettings.mmToPixels(1.0F);
        // lineNum now holds a pixel spacing rather than a count: with 10 pixels per mm and item 4,
        // Math.round(2.5) gives 3.
        lineNum = Math.round(pixelsPerMm / lineNum);

        // ymult is truncated to a whole number between 0 and 20; xstep and smooth keep fractions,
        // with bounds 0.5 to 20 and 5 to 256.
        int ymult = (int) GcodeToolsUtils.mapSeekBarValue(this.ymultSeekBar, 0.0F, 20.0F, false);
        float xstep = GcodeToolsUtils.mapSeekBarValue(this.xstepSeekBar, 0.5F, 20.0F, true);
        float smooth = GcodeToolsUtils.mapSeekBarValue(this.smoothSeekBar, 5.0F, 256.0F, true);

        List<Path> paths = GcodeToolsUtils.squigglePaths(this.pixels, imageWidth, imageHeight, xstep, lineNum, 0, 255, ymult, smooth);

        // The only progress report before run sends finished.
        notifyProgress(0.5F);
        if (!this.stopped) {
            applyPaths(paths, true);
        }
    }

    /**
     * 保存状态
     *
     * @return jsonObject
     * @throws JSONException
     */
    @Override
    public JSONObject saveState() throws JSONException {
        JSONObject json = new JSONObject();
        // Positions, not mapped values, are stored, so setSelection and setProgress can restore
        // them directly.
        json.put("lines", this.linesSpinner.getSelectedItemPosition());
        json.put("ymult", this.ymultSeekBar.getProgress());
        json.put("xstep", this.xstepSeekBar.getProgress());
        json.put("smooth", this.smoothSeekBar.getProgress());
        return json;
    }

    /**
     * Default control positions, not mapped values, applied when no state file exists.
     */
    public void resetDefaults() {
        this.linesSpinner.setSelection(0);
        this.ymultSeekBar.setProgress(10);
        this.xstepSeekBar.setProgress(95);
        this.smoothSeekBar.setProgress(50);
    }

}
