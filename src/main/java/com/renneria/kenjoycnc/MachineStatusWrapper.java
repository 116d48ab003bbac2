/*
 * Shows the machine position, the work position and the controller state in three text views.
 * After start registers this object for status reports, onEvent wraps each report in message 0 for
 * a Handler, so updateStatus changes the views on the Handler's thread rather than on the thread
 * that fired the event. updateUnits caches the last units seen and the number format that goes
 * with them, and both position lines share that format. stop uses the controller captured by
 * start, so stop must follow start.
 */
package com.renneria.kenjoycnc;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.renneria.kenjoycnc.control.ControllerEvent;
import com.renneria.kenjoycnc.control.ControllerStatus;
import com.renneria.kenjoycnc.control.GrblController;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.model.Position;
import com.renneria.kenjoycnc.model.UnitUtils;

import java.text.DecimalFormat;
import java.text.MessageFormat;

public class MachineStatusWrapper implements IEventListener{
    /**
     * MessageFormat slots: {0} and {2} take the formatted X and Y, and {1} and {3} take the unit
     * abbreviation. Z is not shown.
     */
    private static String positionFormat = "X:{0}{1},Y:{2}{3}";

    private ControllerActivity activity;

    private TextView machinePosView,workPosView,statusView;

    private GrblController controller;

    private UnitUtils.Units units;
    private DecimalFormat decimalFormat;


    /**
     * The Handler is built without a Looper argument, so it uses the looper of the thread that
     * constructs this wrapper.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                updateStatus((ControllerStatus) msg.obj);
            }
        }
    };

    public MachineStatusWrapper(ControllerActivity a){
        activity = a;
        machinePosView = (TextView) a.findViewById(R.id.textViewMachinePos);
        workPosView = (TextView) a.findViewById(R.id.textViewWorkPos);
        statusView = (TextView) a.findViewById(R.id.textViewStatus);
    }

    private void updateStatus(ControllerStatus status){
        Position machinePos = status.getMachineCoord();
        if(machinePos != null) {
            UnitUtils.Units units = machinePos.getUnits();
            // This call sets decimalFormat for the units before the position is formatted just
            // below.
            updateUnits(units);

            machinePosView.setText(MessageFormat.format(positionFormat,
                    decimalFormat.format(machinePos.x), units.abbreviation,
                    decimalFormat.format(machinePos.y), units.abbreviation));
        }

        Position workPos = status.getWorkCoord();
        if(workPos != null) {
            UnitUtils.Units units = workPos.getUnits();
            updateUnits(units);

            workPosView.setText(MessageFormat.format(positionFormat,
                    decimalFormat.format(workPos.x), units.abbreviation,
                    decimalFormat.format(workPos.y), units.abbreviation));
        }
        // Any state string not matched below keeps white.
        int color = Color.WHITE;
        String stateName = status.getStateString();
        if(stateName.equals("Alarm")){
            color = Color.RED;
        }else if(stateName.equals("Hold") || stateName.equals("Hold")){
            color = Color.YELLOW;
        }else if(stateName.equals("Run")){
            color = Color.GREEN;
        }
        statusView.setTextColor(color);
        statusView.setText(stateName);
    }

    private void updateUnits(UnitUtils.Units units){
        // Null units, or units equal to the cached ones, keep the current format. MM formats 1.5
        // as "1.50", and INCH formats it as "1.500". Any other unit falls back to MM.
        if(units == null || this.units == units){
            return;
        }
        this.units = units;
        switch (this.units){
            case MM:
                this.decimalFormat = new DecimalFormat("0.00");
                break;
            case INCH:
                this.decimalFormat = new DecimalFormat("0.000");
                break;
            default:
                this.units = UnitUtils.Units.MM;
                this.decimalFormat = new DecimalFormat("0.00");
        }
    }

    public void start(){
        // The controller is fetched here rather than in the constructor, so start must be called
        // once the activity has a controller.
        this.controller = activity.getController();

        controller.addListener(ControllerEvent.STATUS_REPORT,this);
    }

    @Override
    public void onEvent(Event e) {
        if(e instanceof ControllerEvent){
            ControllerEvent ce = (ControllerEvent) e;
            if(ce.type.equals(ControllerEvent.STATUS_REPORT)){
                ControllerStatus status = ce.status;
                // Message.obtain takes a pooled message. The report travels in obj, and what=0 is
                // the only code handleMessage acts on.
                Message msg = Message.obtain(handler);
                msg.what = 0;
                msg.obj = status;
                msg.sendToTarget();
            }
        }
    }

    public void stop(){
        controller.removeListener(ControllerEvent.STATUS_REPORT,this);
    }
}
