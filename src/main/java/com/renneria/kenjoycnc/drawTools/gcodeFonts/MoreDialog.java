/*
 * Gathers editor settings and actions in one dialog and reports them through Listener. Each seek
 * bar holds its value minus its minimum; on every change the value is converted back, saved to the
 * default preferences and passed on at once. The buttons send the search text or the text to add
 * to the listener, or hand the listener to FontUtils.recoverChars, and then close the dialog.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.utils.FontUtils;

import java.util.List;

/**
 * More options of the font editor: board scale and pen width (kept in preferences), search,
 * adding the chars of a text, and recovering the chars drawn before a font was saved.
 */
public class MoreDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    // the scale bar runs from 50 % to 200 %, the pen width from 1 to 30
    private static final int MIN_SCALE = 50, MIN_PEN_WIDTH = 1;

    private Listener listener;
    private SharedPreferences prefs;
    private SeekBar scaleBar, penWidthBar;
    private TextView scaleText, penWidthText;
    private EditText searchInput, textInput;

    public interface Listener {
        void onScaleChanged(float scale);

        void onPenWidthChanged(int penWidth);

        void onSearch(String key);

        // chars recovered from the cache of drawn chars
        void onAddChars(List<CharItem> items);

        void onAddText(String text);
    }

    public MoreDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setTitle(R.string.gfont_more);
        setContentView(R.layout.layout_more_dialog);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        scaleBar = (SeekBar) findViewById(R.id.sbScale);
        penWidthBar = (SeekBar) findViewById(R.id.sbPenWidth);
        scaleText = (TextView) findViewById(R.id.tvScale);
        penWidthText = (TextView) findViewById(R.id.tvPenWidth);
        searchInput = (EditText) findViewById(R.id.etSearch);
        textInput = (EditText) findViewById(R.id.etAddText);
        // Progress is the stored value minus the minimum: a stored 100 % gives progress 50, and a
        // pen width of 10 gives 9.
        scaleBar.setProgress(prefs.getInt("scale_paint_view", 100) - MIN_SCALE);
        penWidthBar.setProgress(prefs.getInt("pen_width_paint_view", 10) - MIN_PEN_WIDTH);
        showValues();
        // Listeners are attached after the initial progress is set, so opening the dialog neither
        // saves values nor notifies the listener.
        scaleBar.setOnSeekBarChangeListener(this);
        penWidthBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        findViewById(R.id.btnAddText).setOnClickListener(this);
        Button recoverButton = (Button) findViewById(R.id.btnRecoverChars);
        recoverButton.setOnClickListener(this);
        // Recovering is only offered when FontUtils reports cached chars.
        recoverButton.setEnabled(FontUtils.hasChars());
    }

    private void showValues() {
        scaleText.setText((scaleBar.getProgress() + MIN_SCALE) + "%");
        penWidthText.setText(String.valueOf(penWidthBar.getProgress() + MIN_PEN_WIDTH));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                listener.onSearch(searchInput.getText().toString());
                break;
            case R.id.btnAddText:
                String text = textInput.getText().toString();
                if (TextUtils.isEmpty(text))
                    return;
                listener.onAddText(text);
                break;
            case R.id.btnRecoverChars:
                FontUtils.recoverChars(getContext(), listener);
                break;
        }
        dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for programmatic changes alike, so every step writes the
        // preferences and notifies the listener.
        showValues();
        if (seekBar == scaleBar) {
            int percent = progress + MIN_SCALE;
            prefs.edit().putInt("scale_paint_view", percent).apply();
            // Converted to a factor: progress 30 gives 80 %, which is 0.8.
            listener.onScaleChanged(percent / 100f);
        } else {
            int penWidth = progress + MIN_PEN_WIDTH;
            prefs.edit().putInt("pen_width_paint_view", penWidth).apply();
            listener.onPenWidthChanged(penWidth);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
