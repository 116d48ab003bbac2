/*
 * Drives the File tab the way a user does and checks what reached the GrblMachine the runner
 * connects, along with the progress bar and the log. Each test writes a G-code file, picks it
 * through the FileBrowserDialog result round trip, and then starts, stops or previews it. launch
 * switches tabs before any click, and close shuts the machine before destroying the runner's
 * service. pick must come before start, because start streams whatever file the screen shows.
 * Streaming runs off the main thread, so tests poll with waitFor and idle the main looper so
 * posted UI updates land.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.renneria.kenjoycnc.control.GrblController;
import com.renneria.kenjoycnc.fileBrowser.FileBrowserDialog;
import com.renneria.kenjoycnc.gcode.stream.GcodeStreamReader;
import com.renneria.kenjoycnc.stubs.GrblMachine;
import com.renneria.kenjoycnc.utils.Utils;
import com.renneria.kenjoycnc.virtual.VirtualActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.Arrays;

import static com.renneria.kenjoycnc.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4, the File tab: a G-code file in the gcode folder picked with Browse, streamed to the
 * GRBL stand-in over Wi-Fi with Start, stopped part way with Stop, and previewed with Virtual.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTabTest {
    /**
     * A fresh runner for each test; the service it holds is destroyed in close.
     */
    private AppRunner runner = new AppRunner();
    private ControllerActivity main;
    /**
     * Stays null in the Virtual test, which never connects, so close checks it.
     */
    private GrblMachine machine;
    /**
     * Read after streaming: getProgress equal to getMax means the whole file was counted as sent.
     */
    private ProgressBar progress;

    @Before
    public void launch() throws Exception {
        main = (ControllerActivity) runner.launch();
        // The next line shows TabHost index 1 so the buttons the tests click belong to the shown
        // tab.
        progress = (ProgressBar) main.findViewById(R.id.progressBar);
        ((TabHost) main.findViewById(R.id.tabHost)).setCurrentTab(1);
    }

    @After
    public void close() {
        // The machine closes first, then the service; a test that already closed its machine sets
        // the field to null.
        if (machine != null) machine.close();
        runner.service.destroy();
    }

    /** Writes the file into the gcode folder and picks it with Browse. */
    private void pick(String name, String text) throws Exception {
        // Try-with-resources closes the writer before Browse, so the browser lists the file with
        // all its text.
        try (FileWriter writer = new FileWriter(new File(Utils.getGcodeDirPath(), name))) {
            writer.write(text);
        }
        main.findViewById(R.id.buttonBrowseFile).performClick();
        // The Browse click is captured as a start-for-result intent, and the browser is built from
        // that same intent so it sees the extras main put in.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity browser = Robolectric.buildActivity(FileBrowserDialog.class, intent).setup().get();
        ListView files = (ListView) browser.findViewById(R.id.listViewBrowserFiles);
        int row = 0;
        // The loop has no bound: it relies on the file being listed, or the adapter lookup fails
        // past the last row.
        while (!files.getAdapter().getItem(row).equals(name)) {
            row++;
        }
        files.performItemClick(null, row, row);
        // Hands the browser's result code and intent back to main as the system would, then checks
        // the name the screen shows.
        shadowOf(main).receiveResult(intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(name, ((TextView) main.findViewById(R.id.textViewFileName)).getText().toString());
    }

    /** Start, then Start in the confirm dialog. */
    private GrblController start() {
        main.findViewById(R.id.buttonStart).performClick();
        // Start only opens a confirm dialog; its positive button begins the stream, and idling the
        // looper runs the posted work before the controller is returned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return main.getController();
    }

    @Test
    public void startStreamsEveryProcessedLine() throws Exception {
        // The link must be up before start, or there is nothing to stream to.
        machine = runner.connectWifi();
        pick("job.gcode", "(square with a round corner)\n"
                + "G21 G90 ; metric, absolute\n\n"
                + "G0 X0.000000 Y0.000000\n"
                + "M3 S1000\n"
                + "G1 X10.123456789 Y0 F600.5\n"
                + "\tX20 Y0\n"
                + "G2 X20 Y10 I0 J5\n"
                + "G3 X10 Y20 R10.00000001 (left turn)\n"
                + "g1 x0 y20\n"
                + "G1 X0 Y0 M5\n"
                + "M30\n");
        GrblController controller = start();
        // Waiting on both the stream flag and the full progress bar keeps the check from racing
        // the last progress update. Worked case: "G1 X10.123456789 Y0 F600.5" arrives as
        // "G1X10.1234Y0F600.5", cut rather than rounded, and "G1 X0 Y0 M5" arrives as two lines,
        // "G1X0Y0" and "M5".
        waitFor("stream done", () -> !controller.isStreaming() && progress.getProgress() == progress.getMax());
        // whitespace and comments go, words split at G/M/T, 4 decimals kept, M30 dropped
        assertEquals(Arrays.asList("G21", "G90", "G0X0.0000Y0.0000", "M3S1000", "G1X10.1234Y0F600.5",
                "X20Y0", "G2X20Y10I0J5", "G3X10Y20R10.0000", "g1x0y20", "G1X0Y0", "M5"),
                machine.getReceivedLines());
    }

    @Test
    public void stopEndsStreamPartWay() throws Exception {
        machine = runner.connectWifi();
        // Large enough that the stream is still running when Stop is pressed.
        int total = 30000;
        pick("long.gcode", moves(total));
        GrblController controller = start();
        // More than 100 lines received makes Stop land mid-stream rather than before the first
        // send.
        waitFor("streaming", () -> machine.getReceivedLines().size() > 100);
        main.findViewById(R.id.btnStop).performClick();
        waitFor("stopped", () -> !controller.isStreaming());
        // lines already on their way arrive; after that nothing more comes
        Thread.sleep(300);
        // Two counts taken 300 ms apart must match.
        int received = machine.getReceivedLines().size();
        Thread.sleep(300);
        assertEquals(received, machine.getReceivedLines().size());
        assertTrue(received < total);
        // Runs the posted progress updates so the bar reflects the stop before it is compared with
        // its maximum.
        ShadowLooper.idleMainLooper();
        assertTrue(progress.getProgress() < progress.getMax());
        assertFalse(controller.isStreaming());
    }

    @Test
    public void lineTooLongEndsStreamWithLinesBefore() throws Exception {
        machine = runner.connectWifi();
        // After processing, the middle line is
        // "G1X1.1234Y2.1234Z3.1234A4.1234B5.1234C6.1234F1000.5", 51 characters. The test expects
        // it to end the stream, so only the first line arrives and the third is never sent.
        pick("long-line.gcode", "G1 X1 Y1\nG1 X1.1234 Y2.1234 Z3.1234 A4.1234 B5.1234 C6.1234 F1000.5\nG1 X2 Y2\n");
        GrblController controller = start();
        waitFor("stream done", () -> !controller.isStreaming());
        assertEquals(Arrays.asList("G1X1Y1"), machine.getReceivedLines());
        // The last log row must carry the transfer_file_failed text.
        ListView log = (ListView) main.findViewById(R.id.listViewLogs);
        assertTrue(log.getAdapter().getItem(log.getAdapter().getCount() - 1).toString()
                .contains(main.getString(R.string.transfer_file_failed)));
    }

    @Test
    public void startAgainStopsEarlierReading() throws Exception {
        machine = runner.connectWifi();
        // Large enough that the first reading is still in progress when the second Start comes.
        int total = 200000;
        pick("big.gcode", moves(total));
        start();
        // Reads fileModeWrapper.streamReader through reflection before the second start replaces
        // it.
        GcodeStreamReader first = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "fileModeWrapper"), "streamReader");
        start();
        // the first reading ended part way and told its count
        waitFor("first count", () -> first.getTotalCount() != Integer.MAX_VALUE);
        assertTrue(first.getTotalCount() < total);
    }

    /**
     * Builds total short moves; for example, i = 103 gives "G1 X3 Y5", since 103 % 100 = 3 and 103
     * % 7 = 5.
     */
    private static String moves(int total) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < total; i++) {
            text.append("G1 X").append(i % 100).append(" Y").append(i % 7).append('\n');
        }
        return text.toString();
    }

    @Test
    public void virtualShowsExtentsWithArcs() throws Exception {
        // No machine is connected: the preview needs only the file. I5 J0 puts the arc's centre at
        // X15 Y0, and because the arc ends where it starts it is a full circle of radius 5.
        pick("circle.gcode", "(circle of radius 5 around X15)\nG21 G90\n\nG0 X10 Y0\nG2 X10 Y0 I5 J0\n"
                + "G1 X12.000000001 Y0 ; back in\nM30\n");
        assertTrue(main.findViewById(R.id.buttonVirtual).isEnabled());
        main.findViewById(R.id.buttonVirtual).performClick();
        // Virtual starts its activity plainly, not for a result.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<VirtualActivity> controller = Robolectric.buildActivity(VirtualActivity.class, intent).setup();
        TextView info = (TextView) controller.get().findViewById(R.id.textViewInfo);
        String processing = main.getString(R.string.processing_file);
        // Parsing runs in the background, so the wait lasts until the info text leaves the
        // processing message. The circle spans X 10 to 20 and Y -5 to 5, and the origin lies
        // inside those Y limits, so the extents are X 0 to 20 and Y -5 to 5. The later G1 to X12
        // stays inside them.
        waitFor("parsed", () -> !processing.contentEquals(info.getText()));
        // From the origin to the circle's far side: 20 wide, 10 high
        assertEquals(MessageFormat.format(main.getString(R.string.virtual_info), "20.00", "10.00"),
                info.getText().toString());
        controller.pause().stop().destroy();
        // a file that cannot be opened still closes
        intent.putExtra("file", new File(Utils.getGcodeDirPath(), "gone.gcode").getPath());
        Robolectric.buildActivity(VirtualActivity.class, intent).setup().pause().stop().destroy();
    }
}
