/*
 * Builds a G-code program as text in a shared buffer. generate() resets the buffer and writes the
 * header, a subclass appends moves through appendMove, lowerTool and raiseTool, and appendFooter
 * finishes the program; getGcode is usable only after generate has run. Every value comes from the
 * GcodeToolsSettings singleton, and the tool type decides whether tool up and down is a Z move or
 * a tool on/off command with optional dwells. cancel sets a flag that subclasses poll to stop
 * early.
 */
package com.renneria.kenjoycnc.gcodeTools.gcodeGenerator;

import com.renneria.kenjoycnc.gcodeTools.GcodeToolType;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;

import java.text.DecimalFormat;

public abstract class AbstractGcodeGenerator {

    protected PathGcodeGenerator.ProcessListener listener;
    protected boolean cancelled = false;
    /**
     * Four fixed decimals with at least one integer digit: 3.5 gives 3.5000 and 0.25 gives 0.2500.
     */
    public DecimalFormat decimalFormat = new DecimalFormat("#0.0000");
    protected StringBuffer gcode;

    protected GcodeToolsSettings settings = GcodeToolsSettings.getInstance();

    public String format(double n) {
        return decimalFormat.format(n);
    }

    public void generate() {
        gcode = new StringBuffer();
        appendHeader();
    }

    public void setProcessListener(PathGcodeGenerator.ProcessListener listener) {
        this.listener = listener;
    }

    protected void appendMove(StringBuffer sb, float x, float y, boolean rapid) {
        appendMove(sb, new float[]{x, y}, rapid);
    }

    /**
     * Writes one move with no line ending, which callers add. Point (1, 2.5) gives "G0
     * X1.0000Y2.5000" when rapid, or "G1 X1.0000Y2.5000 F" plus the cut feed rate otherwise; only
     * the first two array entries are read.
     */
    protected void appendMove(StringBuffer sb, float point[], boolean rapid) {
        String formattedX = format(point[0]);
        String formattedY = format(point[1]);

        String append;
        if (rapid) {
            sb.append("G0 X");
            sb.append(formattedX);
            sb.append("Y");
            append = formattedY;
        } else {
            sb.append("G1 X");
            sb.append(formattedX);
            sb.append("Y");
            sb.append(formattedY);
            append = " F" + settings.exportSettings.cutFeedRate;
        }
        sb.append(append);
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * G21 selects millimetres and G90 absolute coordinates. For Cnc the spindle starts once here
     * and Z lifts to travel height; other types only move Z to 0 and switch the tool on per cut in
     * lowerTool.
     */
    protected void appendHeader() {
        gcode.append("G21" + settings.lineEnding);
        gcode.append("G90" + settings.lineEnding);

        // spindle speed
        gcode.append(
                "S" +
                        settings.exportSettings.s + settings.lineEnding);

        // feed rate
        gcode.append("F" + settings.exportSettings.feedRate +
                settings.lineEnding);


        if (settings.exportSettings.type == GcodeToolType.Cnc) {

            // on
            gcode.append(settings.exportSettings.toolOnCmd +
                    "S" + settings.exportSettings.s +
                    settings.lineEnding);
            // up
            gcode.append("G0 Z" + settings.exportSettings.travelZ + settings.lineEnding);

        } else {
            // up
            gcode.append("G0 Z0" + settings.lineEnding);
        }
    }

    /**
     * Repeats the whole program, header included, settings.unit times: with unit 2 the loop runs
     * for copyTime 1 and 0, giving two copies; with unit 0 or less the buffer ends up empty.
     */
    protected void appendFooter() {
        gcode.append(settings.exportSettings.toolOffCmd + settings.lineEnding);
        dwellToolOff();
        gcode.append("G0 X0Y0" + settings.lineEnding);
        int copyTime = settings.unit;
        StringBuffer unitBoardGcodes = new StringBuffer();
        while (--copyTime > -1) {
            unitBoardGcodes.append(gcode);
        }
        gcode = unitBoardGcodes;
    }

    /**
     * Cnc plunges in two steps, rapid to Z0 then a feed move to cutZ; other types switch the tool
     * on between the beforeToolOn hook and the dwell.
     */
    protected void lowerTool() {
        if (settings.exportSettings.type == GcodeToolType.Cnc) {
            // 快速下降到0.00
            gcode.append("G0 Z0" + settings.lineEnding);
            // 以切割速度下降到切割高度
            gcode.append("G1 Z" + settings.exportSettings.cutZ + " F" + settings.exportSettings.cutFeedRate + settings.lineEnding);
        } else {
            beforeToolOn();
            gcode.append(settings.exportSettings.toolOnCmd +
                    "S" + settings.exportSettings.s +
                    settings.lineEnding);
            dwellToolOn();
        }
    }

    protected void raiseTool() {
        if (settings.exportSettings.type == GcodeToolType.Cnc) {
            // 以切割速度上升到0.00
            gcode.append("G1 Z0 F" + settings.exportSettings.cutFeedRate + settings.lineEnding);
            // 快速提刀到安全高度
            gcode.append("G0 Z" + settings.exportSettings.travelZ + settings.lineEnding);
        } else {
            beforeToolOff();
            gcode.append(settings.exportSettings.toolOffCmd + settings.lineEnding);
            dwellToolOff();
        }
    }

    protected void beforeToolOn() {}

    /**
     * The dwell is written only for a positive delay, with the stored value after P.
     */
    protected void dwellToolOn() {
        if (settings.exportSettings.toolOnDelay > 0) {
            gcode.append("G4 P" + settings.exportSettings.toolOnDelay + settings.lineEnding);
        }
    }

    protected void beforeToolOff() {}

    protected void dwellToolOff() {
        if (settings.exportSettings.toolOffDelay > 0) {
            gcode.append("G4 P" + settings.exportSettings.toolOffDelay + settings.lineEnding);
        }
    }

    public String getGcode() {
        return gcode.toString();
    }

}
