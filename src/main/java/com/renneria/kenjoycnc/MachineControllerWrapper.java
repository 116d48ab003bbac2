/*
 * Runs the jog controls of the controller tab. Six direction buttons share one listener that turns
 * the pressed button into a unit step on a single axis. That listener reads the distance and feed
 * from two spinners and sends the controller a millimetre jog. The stop button goes through the
 * inherited click path to stop jogging. Spinner positions are restored from default shared
 * preferences when the tab is built and saved again in onStop, so the chosen step and feed carry
 * over between sessions.
 */
package com.renneria.kenjoycnc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.renneria.kenjoycnc.model.UnitUtils;

public class MachineControllerWrapper extends AbstractTabWrapper {

    private Spinner stepSpinner;
    private Spinner feedSpinner;

    private SharedPreferences prefs;

    private View.OnClickListener stepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a job is streaming, the tap only shows a toast and no jog is sent.
            if (controller.isStreaming()) {
                Toast.makeText(activity,R.string.already_streaming,Toast.LENGTH_LONG).show();
                return;
            }
            // At most one of dx, dy, dz becomes +1 or -1. For example, btnLeft gives (-1,0,0) and
            // btnZUp gives (0,0,1). An unmatched id leaves all three at zero, and that jog is
            // still sent.
            int dx = 0, dy = 0, dz = 0;
            switch (v.getId()) {
                case R.id.btnUp:
                    dy = 1;
                    break;
                case R.id.btnDown:
                    dy = -1;
                    break;
                case R.id.btnLeft:
                    dx = -1;
                    break;
                case R.id.btnRight:
                    dx = 1;
                    break;
                case R.id.btnZUp:
                    dz = 1;
                    break;
                case R.id.btnZDown:
                    dz = -1;
                    break;
            }
            // Spinner items are parsed as strings. A non-numeric entry throws
            // NumberFormatException, which lands in the catch and skips the jog. A failure inside
            // jog is logged the same way.
            try {
                float dist = Float.parseFloat((String) stepSpinner.getSelectedItem());
                float feed = Float.parseFloat((String) feedSpinner.getSelectedItem());
                controller.jog(dx, dy, dz, dist, feed, UnitUtils.Units.MM);
            }catch (Exception err){
                err.printStackTrace();
            }
        }
    };

    public MachineControllerWrapper(ControllerActivity activity,TabHost tabHost){
        super(activity, tabHost,R.id.tabControl,"control",activity.getString(R.string.controller));
        activity.findViewById(R.id.btnUp).setOnClickListener(stepClickListener);
        activity.findViewById(R.id.btnDown).setOnClickListener(stepClickListener);
        activity.findViewById(R.id.btnLeft).setOnClickListener(stepClickListener);
        activity.findViewById(R.id.btnRight).setOnClickListener(stepClickListener);
        activity.findViewById(R.id.btnZUp).setOnClickListener(stepClickListener);
        activity.findViewById(R.id.btnZDown).setOnClickListener(stepClickListener);
        activity.findViewById(R.id.btnStopJog).setOnClickListener(this);
        activity.findViewById(R.id.btnZUp).setOnClickListener(stepClickListener);
        activity.findViewById(R.id.btnZDown).setOnClickListener(stepClickListener);

        stepSpinner = (Spinner) activity.findViewById(R.id.spinnerStep);
        feedSpinner = (Spinner) activity.findViewById(R.id.spinnerFeed);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults 2 and 4 are spinner positions, not distances or feeds. They apply until
        // onStop has saved a selection.
        stepSpinner.setSelection(prefs.getInt("jog_step", 2));
        feedSpinner.setSelection(prefs.getInt("jog_feed", 4));
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("jog_step",stepSpinner.getSelectedItemPosition());
        editor.putInt("jog_feed",feedSpinner.getSelectedItemPosition());
        // commit writes synchronously, so both positions are stored before onStop returns.
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first so the base class keeps handling its own views. Only btnStopJog
        // is handled here.
        super.onClick(v);
        switch (v.getId()){
            case R.id.btnStopJog:
                try {
                    controller.stopJog();
                }catch (Exception err){
                    err.printStackTrace();
                }
                break;
        }
    }
}
