/*
 * Tests GrblController against a Connection subclass that records each line written instead of
 * sending it, with GRBL's replies fed in through handleMessage. The controller is connected to
 * that wire before each test and disconnected after it. The tests cover four things: how status
 * reports turn into machine and work coordinates and state changes, how sent lines are held back
 * by GRBL's 128-byte receive buffer and released by ok or error, how jog commands are formatted,
 * and how a status report split across two raw reads is joined back together.
 */
package com.renneria.kenjoycnc.control;

import com.renneria.kenjoycnc.connection.Connection;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.model.Position;
import com.renneria.kenjoycnc.model.UnitUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules the machine jobs rest on: GRBL's status reports, its 128-byte character counting and
 * the jog lines.
 */
@RunWith(RobolectricTestRunner.class)
public class GrblControllerTest {
    private GrblController controller = new GrblController();
    /**
     * Lines in the order they are written, trimmed of line endings so they compare directly with
     * the command text.
     */
    private List<String> sent = new ArrayList<>();

    /** A connection that keeps the lines the controller writes; GRBL's answers come from the test. */
    private Connection wire = new Connection() {
        @Override
        public void writeString(String data) {
            // Only writeString is recorded; bytes written singly or in arrays are dropped.
            sent.add(data.trim());
        }

        @Override
        public void writeByte(byte b) {
        }

        @Override
        protected void sendBytes(byte[] bytes) {
        }

        @Override
        public boolean open() {
            return true;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isConnected() {
            return true;
        }
    };

    @Before
    public void connect() {
        controller.connect(wire);
    }

    @After
    public void disconnect() {
        controller.disconnect();
    }

    private static void assertAt(double x, double y, double z, Position position) {
        assertEquals(x, position.x, 1e-9);
        assertEquals(y, position.y, 1e-9);
        assertEquals(z, position.z, 1e-9);
        assertEquals(UnitUtils.Units.MM, position.getUnits());
    }

    @Test
    public void statusReports() {
        final List<ControllerStatus> reports = new ArrayList<>();
        final List<String> changes = new ArrayList<>();
        // Collects every report in order; indexes 0 to 3 below refer to the first four messages.
        controller.addListener(ControllerEvent.STATUS_REPORT, new IEventListener() {
            @Override
            public void onEvent(Event event) {
                reports.add(((ControllerEvent) event).status);
            }
        });
        controller.addListener(ControllerEvent.STATE_CHANGED, new IEventListener() {
            @Override
            public void onEvent(Event event) {
                // Reads the newest report, so the test relies on STATUS_REPORT being delivered
                // before STATE_CHANGED for the same message; otherwise the list would be empty at
                // the first change.
                changes.add(reports.get(reports.size() - 1).getStateString());
            }
        });
        // GRBL 1.1: work = machine - WCO; a report without WCO keeps the last one
        controller.handleMessage("<Idle|MPos:10.000,20.000,-1.000|FS:0,0|WCO:1.000,2.000,-3.000>");
        // No WCO here, so the one from the first report is kept: work = (11 - 1, 20 - 2, -1 + 3) =
        // (10, 18, 2). The state reads "Hold" without its ":0" suffix.
        controller.handleMessage("<Hold:0|MPos:11.000,20.000,-1.000|FS:0,0>");
        // GRBL 1.1 with $10=0 reports WPos: machine = work + WCO
        controller.handleMessage("<Run|WPos:-1.500,0.000,0.000|FS:500,0>");
        // GRBL 0.9 gives both, and the same state again is no change
        controller.handleMessage("<Idle,MPos:5.000,6.000,0.000,WPos:4.000,5.000,0.000,Buf:0,RX:0>");
        // The identical report is still delivered as a report but raises no STATE_CHANGED, so
        // changes ends with four entries.
        controller.handleMessage("<Idle,MPos:5.000,6.000,0.000,WPos:4.000,5.000,0.000,Buf:0,RX:0>");

        assertAt(10, 20, -1, reports.get(0).getMachineCoord());
        // Work is machine minus WCO: (10 - 1, 20 - 2, -1 - (-3)) = (9, 18, 2).
        assertAt(9, 18, 2, reports.get(0).getWorkCoord());
        assertEquals("Hold", reports.get(1).getStateString());
        assertAt(10, 18, 2, reports.get(1).getWorkCoord());
        // Machine is work plus the last WCO: (-1.5 + 1, 0 + 2, 0 - 3) = (-0.5, 2, -3).
        assertAt(-0.5, 2, -3, reports.get(2).getMachineCoord());
        assertAt(5, 6, 0, reports.get(3).getMachineCoord());
        assertAt(4, 5, 0, reports.get(3).getWorkCoord());
        assertEquals(Arrays.asList("Idle", "Hold", "Run", "Idle"), changes);
    }

    private void send(String line) {
        // sendCommand writes at once only when the line fits; otherwise it queues the line until
        // ok or error frees room.
        controller.sendCommand(controller.createCommand(line));
    }

    private static String line(int length) {
        // A line of exactly length characters, starting with X so that it reads as a G-code word.
        char[] text = new char[length];
        Arrays.fill(text, '1');
        text[0] = 'X';
        return new String(text);
    }

    /** Each line takes its length plus the newline in GRBL's 128-byte buffer until ok or error. */
    @Test
    public void linesWaitForRoomInGrblsBuffer() {
        // Including its newline, each line takes 101, 28, 101, 27 and 101 bytes in GRBL's buffer.
        String a = line(100), b = line(27), c = line(100), d = line(26), e = line(100);
        send(a);
        send(b); // 101 + 28 > 128
        assertEquals(Arrays.asList(a), sent);
        // The ok frees a's 101 bytes, so b's 28 go out.
        controller.handleMessage("ok");
        assertEquals(Arrays.asList(a, b), sent);
        send(c);
        // c waits because b is still counted: 28 + 101 = 129 > 128.
        assertEquals(2, sent.size());
        // An error also frees the oldest line, b, so c goes out with 101 bytes in use.
        controller.handleMessage("error:20");
        send(d); // 101 + 27 = 128 fits
        assertEquals(Arrays.asList(a, b, c, d), sent);
        // a soft reset empties GRBL's buffer
        controller.reset();
        // Without the reset, c and d would still fill all 128 bytes and hold e back.
        send(e);
        assertEquals(Arrays.asList(a, b, c, d, e), sent);
    }

    @Test
    public void jogLines() {
        // Each axis gets its direction times the distance, and zero axes are left out: X 1 × 2.5
        // and Z -1 × 2.5. G91 makes the move relative; INCH gives G20 and MM gives G21.
        controller.jog(1, 0, -1, 2.5, 500, UnitUtils.Units.INCH);
        controller.jog(0, -1, 0, 10, 1000, UnitUtils.Units.MM);
        assertEquals(Arrays.asList("$J=G91 G20 X2.5 Z-2.5 F500", "$J=G91 G21 Y-10 F1000"), sent);
    }

    @Test
    public void fullReadAfterKeptTail() throws Exception {
        final List<ControllerStatus> reports = Collections.synchronizedList(new ArrayList<ControllerStatus>());
        controller.addListener(ControllerEvent.STATUS_REPORT, new IEventListener() {
            @Override
            public void onEvent(Event event) {
                reports.add(((ControllerEvent) event).status);
            }
        });
        // Routes the wire's received bytes to the controller, as they would reach it on a live
        // connection.
        wire.setCommunicator(controller);
        // Marks the wire as connected through its private field, because open is never called on
        // it here.
        ReflectionHelpers.setField(wire, "connected", true);
        String report = "<Idle|MPos:1.000,2.000,3.000|FS:0,0>\r\n";
        // The rest of the report after its first 8 characters, followed by 128 replies of 4 bytes
        // each, which is more than the 512 taken below.
        String read = report.substring(8) + String.join("", Collections.nCopies(128, "ok\r\n"));
        // The first 8 bytes have no line end, so this partial line has to be kept until more
        // arrives.
        feed(report.substring(0, 8));
        // a full 512-byte read while the start of the report is kept
        feed(read.substring(0, 512));
        // Lines are handled off the test thread, so the test polls for up to 5 s until the report
        // arrives.
        for (long end = System.currentTimeMillis() + 5000; reports.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Exactly one report with intact coordinates shows that the kept start was joined to the
        // tail that came in the full read.
        assertEquals(1, reports.size());
        assertAt(1, 2, 3, reports.get(0).getMachineCoord());
    }

    private void feed(String text) {
        // Calls Connection's non-public receiveBytes by reflection, just as the connection's read
        // path would.
        ReflectionHelpers.callInstanceMethod(Connection.class, wire, "receiveBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, text.getBytes()));
    }
}
