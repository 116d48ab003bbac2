/*
 * Marks dots by a rapid move to each point and a pulse of tool power, with the tool-on command
 * issued once at S0 so only the S value changes between dots.
 */
package com.renneria.kenjoycnc.gcodeTools.gcodeGenerator;

public class DotGrayGcodeGenerator extends AbstractGcodeGenerator {

    private float[] points;

    /**
     * points holds x,y pairs, one pair per dot.
     */
    public DotGrayGcodeGenerator(float[] points) {
        this.points = points;
    }

    @Override
    public void generate() {
        super.generate();

        gcode.append(settings.exportSettings.toolOnCmd + "S0" + settings.lineEnding);

        // Reads points in pairs; an odd trailing value is skipped because the test needs two
        // values left, e.g. length 5 stops at i = 4.
        for (int i = 0; i < points.length - 1; ) {
            float x = points[i++];
            float y = points[i++];

            appendMove(gcode, x, y, true);
            gcode.append(settings.lineEnding);

            lowerTool();
            raiseTool();

            // A cancel returns before appendFooter, leaving the program without its footer or
            // repeats.
            if (cancelled) {
                return;
            }
        }

        appendFooter();
    }

    @Override
    protected void lowerTool()
    {
        beforeToolOn();
        gcode.append(
                "S" +
                settings.exportSettings.s +
                settings.lineEnding);
        dwellToolOn();
    }

    @Override
    protected void raiseTool()
    {
        beforeToolOff();
        gcode.append("S0" + settings.lineEnding);
        dwellToolOff();
    }
}
