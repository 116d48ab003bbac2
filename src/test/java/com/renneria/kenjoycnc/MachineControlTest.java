/*
 * Connects the app to a GrblMachine over Wi-Fi, Bluetooth and OTG and runs the controls a user
 * touches, checking the received lines, status text, positions, log and toasts. Bluetooth and USB
 * use Robolectric shadows, and GrblLinks.UsbLink is swapped in through @Config. The helpers build
 * on each other: openConnectScreen drives Menu Connect, the Bluetooth helpers add a bonded device
 * and pick it from the screen, and connectWifi waits for the first Idle report. Work crosses
 * threads, so checks poll with waitFor or idle the main looper.
 */
package com.renneria.kenjoycnc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renneria.kenjoycnc.control.GrblController;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.gcode.stream.MobileGcodeStreamReader;
import com.renneria.kenjoycnc.model.Macro;
import com.renneria.kenjoycnc.services.CoreService;
import com.renneria.kenjoycnc.stubs.GrblLinks;
import com.renneria.kenjoycnc.stubs.GrblMachine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;

import static com.renneria.kenjoycnc.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3: connecting over Wi-Fi, Bluetooth and OTG to the GRBL stand-in, status, jog, machine
 * buttons, macros, the log and exit, each from the screen a user uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GrblLinks.UsbLink.class)
public class MachineControlTest {
    /**
     * The runner owns the activity controller and service; close destroys the service.
     */
    private AppRunner runner = new AppRunner();
    private ControllerActivity main;
    /**
     * Set only by tests that connect; close skips it when null.
     */
    private GrblMachine machine;

    @Before
    public void launch() throws Exception {
        main = (ControllerActivity) runner.launch();
    }

    @After
    public void close() {
        if (machine != null) machine.close();
        runner.service.destroy();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Matches by substring over every log row, so a line with a prefix or suffix still counts.
     */
    private boolean logShows(String line) {
        ListView log = (ListView) main.findViewById(R.id.listViewLogs);
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            if (log.getAdapter().getItem(i).toString().contains(line)) return true;
        }
        return false;
    }

    /** Menu Connect, then one button of the dialog: the screen it opens. */
    private Activity openConnectScreen(int button) throws Exception {
        // Menu Connect opens a dialog whose buttons each start a screen for a result. The class is
        // loaded by name from the intent, so one helper serves both the Bluetooth and the OTG
        // screen.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.connect));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Runs work the new screen posted during setup, such as its device list or permission
        // request.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void connectWifi() throws Exception {
        machine = runner.connectWifi();
        // An Idle status shows the link is up and a first status report has been parsed.
        waitFor("status", () -> text(R.id.textViewStatus).equals("Idle"));
    }

    @Test
    public void wifiStatusFollowsJog() throws Exception {
        connectWifi();
        // With the default step and feed, one tap right sends "$J=G91 G21 X1 F2000", and the
        // machine position shows "X:1.00mm,Y:0.00mm".
        assertTrue(main.findViewById(R.id.btnRight).performClick());
        waitFor("jog right 1 mm", () -> text(R.id.textViewMachinePos).equals("X:1.00mm,Y:0.00mm"));
        assertEquals("$J=G91 G21 X1 F2000", machine.getReceivedLines().get(0));
    }

    @Test
    public void jogRefusedWhileStreaming() throws Exception {
        connectWifi();
        // a stream whose lines have not come yet
        main.getController().queueStream(new MobileGcodeStreamReader());
        main.getController().beginStreaming();
        main.findViewById(R.id.btnRight).performClick();
        assertEquals(main.getString(R.string.already_streaming), ShadowToast.getTextOfLatestToast());
        main.getController().cancelSend();
        main.findViewById(R.id.btnLeft).performClick();
        String left = "$J=G91 G21 X-1 F2000";
        waitFor("jog after the stream", () -> machine.getReceivedLines().contains(left));
        assertEquals(Collections.singletonList(left), machine.getReceivedLines());
    }

    @Test
    public void jogSettingsKept() {
        ((Spinner) main.findViewById(R.id.spinnerStep)).setSelection(5);
        ((Spinner) main.findViewById(R.id.spinnerFeed)).setSelection(0);
        // Pausing and stopping the first activity saves the spinner choices; the new
        // ControllerActivity must read back positions 5 and 0.
        runner.activity.pause().stop();
        Activity again = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        assertEquals(5, ((Spinner) again.findViewById(R.id.spinnerStep)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) again.findViewById(R.id.spinnerFeed)).getSelectedItemPosition());
    }

    /** The state name of each report, coloured: Alarm red, Hold yellow, Run green, others white. */
    @Test
    public void stateColours() {
        // "Hold:0" carries a sub-state after the colon, and the label shows only the part before
        // it, "Hold".
        String[] states = {"Alarm", "Hold:0", "Run", "Idle"};
        int[] colours = {Color.RED, Color.YELLOW, Color.GREEN, Color.WHITE};
        TextView status = (TextView) main.findViewById(R.id.textViewStatus);
        for (int i = 0; i < states.length; i++) {
            // Feeds a status report straight to the controller, so no link is needed; idling the
            // looper applies the UI change.
            main.getController().handleMessage("<" + states[i] + "|MPos:0.000,0.000,0.000|FS:0,0>");
            ShadowLooper.idleMainLooper();
            assertEquals(states[i].split(":")[0], status.getText().toString());
            assertEquals(states[i], colours[i], status.getCurrentTextColor());
        }
    }

    @Test
    public void stopJogAndMachineButtons() throws Exception {
        // The step and feed choices make the jog last long enough to see the Jog state and stop
        // it.
        connectWifi();
        ((Spinner) main.findViewById(R.id.spinnerStep)).setSelection(5);
        ((Spinner) main.findViewById(R.id.spinnerFeed)).setSelection(0);
        main.findViewById(R.id.btnUp).performClick();
        waitFor("jogging", () -> text(R.id.textViewStatus).equals("Jog"));
        main.findViewById(R.id.btnStopJog).performClick();
        waitFor("jog stopped", () -> machine.getState().equals("Idle"));
        // Y is read from the machine itself; it must be above 0 and below 50 after the stop.
        double y = machine.getPosition()[1];
        assertTrue(y > 0 && y < 50);

        // Set zero, home and return to zero send "G10 P0 L20 X0 Y0 Z0", "$H" and "G90 G0 X0 Y0",
        // checked at the end. Zero is set at y and homing moves the machine to 0, so the return to
        // work zero must bring machine Y back to y.
        main.findViewById(R.id.btnSetZero).performClick();
        waitFor("work zero", () -> text(R.id.textViewWorkPos).equals("X:0.00mm,Y:0.00mm"));
        main.findViewById(R.id.btnHome).performClick();
        waitFor("homed", () -> text(R.id.textViewMachinePos).equals("X:0.00mm,Y:0.00mm"));
        main.findViewById(R.id.btnReturnToZero).performClick();
        waitFor("back at work zero", () -> text(R.id.textViewWorkPos).equals("X:0.00mm,Y:0.00mm"));
        assertEquals(y, machine.getPosition()[1], 1e-9);

        // a reset while jogging leaves GRBL in alarm until unlocked
        main.findViewById(R.id.btnUp).performClick();
        waitFor("jogging", () -> machine.getState().equals("Jog"));
        // The reset comes while the machine is jogging; the log must then show the "Grbl 1.1h"
        // greeting, and the status must hold Alarm until "$X" is sent.
        main.findViewById(R.id.btnReset).performClick();
        waitFor("alarm", () -> text(R.id.textViewStatus).equals("Alarm"));
        assertTrue(logShows("Grbl 1.1h"));
        main.findViewById(R.id.btnUnlock).performClick();
        waitFor("unlocked", () -> text(R.id.textViewStatus).equals("Idle"));
        // Checks only that the lines are present, not their order.
        assertTrue(machine.getReceivedLines().containsAll(Arrays.asList(
                "G10 P0 L20 X0 Y0 Z0", "$H", "G90 G0 X0 Y0", "$X")));
    }

    @Test
    public void macros() throws Exception {
        connectWifi();
        // count includes the last row, which holds the Add button; row 0's execute button sends a
        // line containing "M5".
        ListView list = (ListView) main.findViewById(R.id.listViewMacros);
        int count = list.getAdapter().getCount();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnExcute).performClick();
        waitFor("macro sent", () -> machine.getReceivedLines().contains("M5"));

        // add: an empty command is refused, then one is taken
        list.getAdapter().getView(count - 1, null, list).findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity dialog = Robolectric.buildActivity(MacroDialog.class, intent).setup().get();
        // An OK with an empty command shows the enter_command toast and leaves the dialog open.
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(main.getString(R.string.enter_command), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Home");
        ((EditText) dialog.findViewById(R.id.editTextCommand)).setText("$H");
        dialog.findViewById(R.id.btnOk).performClick();
        // Hands the dialog's result to main as the system would, which adds one row.
        shadowOf(main).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals(count + 1, list.getAdapter().getCount());

        // it survives a restart; a user's macro can be deleted
        runner.activity.pause().stop();
        // runner.activity is replaced so the runner refers to the live activity.
        runner.activity = Robolectric.buildActivity(ControllerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ListView restored = (ListView) runner.activity.get().findViewById(R.id.listViewMacros);
        assertEquals(count + 1, restored.getAdapter().getCount());
        // The new macro sits at index count - 1, just before the Add row, and keeps its "$H"
        // command after the restart.
        assertEquals("$H", ((Macro) restored.getAdapter().getItem(count - 1)).command);
        restored.getAdapter().getView(count - 1, null, restored).findViewById(R.id.btnDelete).performClick();
        assertEquals(count, restored.getAdapter().getCount());
    }

    @Test
    public void lostConnectionShowsInLog() throws Exception {
        connectWifi();
        // The connection drops from the machine's side; the field is cleared so close does not
        // close it again.
        machine.close();
        machine = null;
        waitFor("lost connection in the log", () -> logShows(main.getString(R.string.lose_connection)));
    }

    /** System.exit as the app asks for it, stopped before it ends the test JVM. */
    private static class ExitAsked extends SecurityException {
    }

    @Test
    public void backThenConfirmEndsApp() {
        // checkPermission allows everything, so only checkExit acts. It throws ExitAsked, which
        // unwinds out of the button click, and finally restores the saved manager whatever
        // happens.
        SecurityManager saved = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitAsked();
            }
        });
        boolean exitAsked = false;
        try {
            main.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.exit_alert), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        } catch (ExitAsked e) {
            exitAsked = true;
        } finally {
            System.setSecurityManager(saved);
        }
        // The remaining checks show the activity finishing, CoreService stopped and the process
        // killed, all before the exit was asked.
        assertTrue(exitAsked);
        assertTrue(main.isFinishing());
        assertEquals(CoreService.class.getName(),
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private BluetoothDevice bondedDevice() {
        // Enables the adapter and returns a bonded device named "GRBL" for the Bluetooth screen to
        // list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("GRBL");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    private Activity pickBluetoothDevice(BluetoothDevice device) throws Exception {
        Activity screen = openConnectScreen(R.id.btnBluetooth);
        // A broadcast of ACTION_FOUND stands for a scan result; exactly one row must appear before
        // it is tapped.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        ListView devices = (ListView) screen.findViewById(R.id.listViewDevice);
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        return screen;
    }

    @Test
    public void bluetoothConnects() throws Exception {
        BluetoothDevice device = bondedDevice();
        // GrblLinks.bluetooth is given the socket created for this device and returns the machine
        // used for the checks.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        machine = GrblLinks.bluetooth(socket);
        Activity screen = pickBluetoothDevice(device);
        waitFor("Bluetooth connected", screen::isFinishing);
        waitFor("status", () -> text(R.id.textViewStatus).equals("Idle"));
        // Destroying the screen must unbind its service connection: exactly one unbound connection
        // is expected.
        getInstrumentation().callActivityOnDestroy(screen);
        assertEquals(1, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void bluetoothAsksAgainAfterDenial() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Fine location is denied with the rationale flag set; opening the screen must still
        // request a permission again.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertNotNull(shadowOf(openConnectScreen(R.id.btnBluetooth)).getLastRequestedPermission());
    }

    @Test
    public void destroyedScreensLetGoOfService() throws Exception {
        // The controller is taken before both screens are destroyed. Each unbinds once, giving 2
        // unbound connections, and afterwards every listener in the controller's listeners map
        // must be the service.
        GrblController controller = main.getController();
        getInstrumentation().callActivityOnDestroy(openConnectScreen(R.id.btnOtg));
        runner.activity.pause().stop().destroy();
        assertEquals(2, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
        // only the service itself still listens to the controller
        Map<String, List<IEventListener>> listeners = ReflectionHelpers.getField(controller, "listeners");
        for (List<IEventListener> list : listeners.values()) {
            for (IEventListener listener : list) {
                assertSame(runner.service.get(), listener);
            }
        }
    }

    @Test
    public void bluetoothOpenFailedWhenNothingAnswers() throws Exception {
        BluetoothDevice device = bondedDevice();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // A connect on this socket throws IOException "no answer". The alert must show open_fail,
        // and the log must show open_fail followed by ": no answer".
        shadowOf(socket).setConnectException(new IOException("no answer"));
        socket.close();
        pickBluetoothDevice(device);
        String failed = main.getString(R.string.open_fail);
        waitFor("open failed", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(logShows(failed + ": no answer"));
    }

    @Test
    public void otgConnects() throws Exception {
        UsbManager usb = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        // The USB device is added with permission already granted; the port list fills in the
        // background, hence the wait for one row.
        shadowOf(usb).addOrUpdateUsbDevice(GrblLinks.usbDevice(), true);
        Activity screen = openConnectScreen(R.id.btnOtg);
        ListView ports = (ListView) screen.findViewById(R.id.listViewDevice);
        waitFor("USB port listed", () -> ports.getAdapter().getCount() == 1);
        ports.performItemClick(null, 0, 0);
        waitFor("OTG connected", screen::isFinishing);
        waitFor("status", () -> text(R.id.textViewStatus).equals("Idle"));
    }
}
