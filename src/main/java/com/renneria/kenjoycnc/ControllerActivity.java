/*
 * Runs the main controller screen. On creation it builds the machine, file, macro and status
 * wrappers over a tab host and a log list, then binds to CoreService. When the binding arrives it
 * registers for message, progress, connection-lost and progress-reset events and starts the
 * wrappers; those events then feed the log list and the progress bar. Activity results, onStop and
 * onDestroy are passed on to the wrappers, and on destroy the listeners are removed before the
 * service is unbound. On API 23 and above it also asks for phone-state, storage and fine-location
 * permissions, and exits the app when they are refused.
 */
package com.renneria.kenjoycnc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.Toast;

import com.renneria.kenjoycnc.control.ControllerEvent;
import com.renneria.kenjoycnc.control.GrblController;
import com.renneria.kenjoycnc.control.SerialCommunicatorEvent;
import com.renneria.kenjoycnc.drawTools.DrawToolsActivity;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFontActivity;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.model.Message;
import com.renneria.kenjoycnc.model.MessageAdapter;
import com.renneria.kenjoycnc.services.CoreService;
import com.renneria.kenjoycnc.services.GrblServiceEvent;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ControllerActivity extends AppCompatActivity implements ConnectDialog.Listener, IEventListener {


    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, no
     * listeners are registered through it.
     */
    private CoreService.GrblServiceBinder serviceBinder;
    /**
     * Taken from the binder on connection and returned by getController; it stays null until the
     * first connection.
     */
    private GrblController controller;

    private MachineControllerWrapper machineWrapper;
    private FileModeWrapper fileModeWrapper;
    private MacrosWrapper macrosWrapper;
    private MachineStatusWrapper machineStatusWrapper;
    private TabHost tabHost;
    private MessageAdapter logAdapter;
    private ListView logListView;
    private ProgressBar progressBar;
    /**
     * True only when bindService accepted the binding, and onDestroy unbinds only then. The
     * partner channel returns before binding, so it never unbinds.
     */
    private boolean serviceBound;

    /**
     * Listeners registered here are removed in onServiceDisconnected, which onDestroy calls too,
     * since Android calls it only when the service dies. The wrappers are notified only after
     * serviceBinder and controller are set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Service connection callbacks arrive on the main thread after bootstrap's
            // bindService, and the wrappers built in onCreate already exist by then, which the
            // calls below rely on.
            serviceBinder = (CoreService.GrblServiceBinder) service;
            controller = serviceBinder.getController();

            serviceBinder.addListener(GrblServiceEvent.MESSAGE, ControllerActivity.this);
            serviceBinder.addListener(SerialCommunicatorEvent.CONNECTION_LOST, ControllerActivity.this);
            serviceBinder.addListener(GrblServiceEvent.PROGRESS, ControllerActivity.this);
            controller.addListener(ControllerEvent.PROGRESS_RESET, ControllerActivity.this);

            machineStatusWrapper.start();
            fileModeWrapper.onConnected();
            machineWrapper.onConnected();
            macrosWrapper.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The removals mirror the registrations in onServiceConnected. serviceBinder is
            // cleared last because these removal calls still go through it, so a second call
            // does nothing.
            if (serviceBinder == null) {
                return;
            }
            // Only the status and file wrappers are told of the disconnect; the machine and macro
            // wrappers get no call here.
            machineStatusWrapper.stop();
            fileModeWrapper.onDisconnected();

            serviceBinder.removeListener(GrblServiceEvent.MESSAGE, ControllerActivity.this);
            serviceBinder.removeListener(SerialCommunicatorEvent.CONNECTION_LOST, ControllerActivity.this);
            serviceBinder.removeListener(GrblServiceEvent.PROGRESS, ControllerActivity.this);
            controller.removeListener(ControllerEvent.PROGRESS_RESET, ControllerActivity.this);

            serviceBinder = null;
        }
    };

    /**
     * Returns false at the first denied result, so an empty array counts as all granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        boolean result = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Called last in onCreate, after the wrappers exist. On the partner channel the screen
     * finishes and hands over to the font activity before binding, so no service connection or
     * permission check happens. Otherwise it binds with BIND_AUTO_CREATE, runs the update check
     * and starts the permission flow.
     */
    private void bootstrap() {
        String channel = RenneriaCNCApp.getInstance().getPublishChannel();
        if (channel.equals("partner")) {
            finish();
            startActivity(new Intent(this, GcodeFontActivity.class));
            return;
        }

        Intent intent = new Intent(this, CoreService.class);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);


        VersionUpdate.checkForUpdate(this);

        // Runtime permissions exist only from API 23, so older devices go straight to
        // onPermissionsReady.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();

        } else {
            onPermissionsReady();
        }
    }

    /**
     * Collects only the permissions not yet granted and finishes at once when none are missing.
     * Otherwise a dialog explains them: OK requests just the missing ones under request code 2,
     * which onRequestPermissionsResult checks, and the neutral button exits the app.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        final List<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (missingPermissions.size() == 0) {
            onPermissionsReady();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.permission_explain);
        builder.setTitle(R.string.permission_tips);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String[] array = new String[missingPermissions.size()];
                    missingPermissions.toArray(array);
                    ActivityCompat.requestPermissions(ControllerActivity.this, array, 2);

                } else {
                    RenneriaCNCApp.getInstance().exitApp();
                }
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNeutralButton(R.string.exit, listener);
        builder.create().show();
    }


    private void onPermissionsReady() {
        // Nothing further is needed once the permissions are granted.
    }

    /**
     * Null until the service has connected.
     */
    public GrblController getController() {
        return controller;
    }


    /**
     * Type 1 opens the Bluetooth screen, 2 the OTG screen and 3 the Wi-Fi screen, each under
     * request code 6; any other value returns without starting anything.
     */
    @Override
    public void onConnectionTypeSelected(int type) {
        Intent intent;
        switch (type) {
            case 1:
                intent = new Intent(this, BluetoothActivity.class);
                break;
            case 2:
                intent = new Intent(this, OtgActivity.class);
                break;
            case 3:
                intent = new Intent(this, WifiConnectionActivity.class);
                break;
            default:
                return;
        }
        startActivityForResult(intent, 6);
    }

    @Override
    public void onEvent(Event event) {
        // Dispatches on the event's class and then on its type; any other combination is ignored.
        if (event instanceof GrblServiceEvent) {
            GrblServiceEvent grblServiceEvent = (GrblServiceEvent) event;
            if (event.type.equals(GrblServiceEvent.MESSAGE)) {
                logMessage(grblServiceEvent.message);

            } else if (event.type == GrblServiceEvent.PROGRESS) {
                // progress is a fraction of the bar. With a max of 100 and progress 0.375 this
                // sets round(37.5) = 38.
                progressBar.setProgress(Math.round(progressBar.getMax() * grblServiceEvent.progress));
            }

        } else if (event instanceof SerialCommunicatorEvent) {
            if (event.type == SerialCommunicatorEvent.CONNECTION_LOST) {
                // Logged at level 3, so logMessage puts it in the visible log list.
                logMessage(Message.create(3, getString(R.string.lose_connection)));
            }

        } else if (event instanceof ControllerEvent) {
            if (event.type == ControllerEvent.PROGRESS_RESET) {
                progressBar.setProgress(0);
            }

        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. Levels 2 and up go into the log
     * list; lower levels go only to the console.
     */
    public void logMessage(final Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.getLevel() >= 2) {
                    logAdapter.add(message);

                } else {
                    message.logToConsole();
                }
            }
        });
    }

    /**
     * Request codes 4 and 5 are the ones onActivityResult reads a gcode_file extra back from.
     */
    public void openGcodeTools() {
        Intent intent = new Intent(this, GcodeToolsActivity.class);
        startActivityForResult(intent, 4);
    }

    public void openDrawTools() {
        Intent intent = new Intent(this, DrawToolsActivity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * Releases the machine, file and macro wrappers; the status wrapper is only stopped, through
     * the disconnect path.
     */
    protected void shutdownWrappers() {
        machineWrapper.release();
        fileModeWrapper.release();
        macrosWrapper.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Both wrappers see every result, including cancelled ones and codes meant for others,
        // before the RESULT_OK filter. FileModeWrapper reacts only to its browser's code 1.
        fileModeWrapper.onActivityResult(requestCode, resultCode, data);
        macrosWrapper.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 4:
            case 5:
                String file = data.getStringExtra("gcode_file");
                if (file != null) {
                    // Switches to tab index 1 before showing the file returned by the gcode or
                    // draw tools.
                    tabHost.setCurrentTab(1);
                    fileModeWrapper.showSelectedFile(new File(file));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. On OK the wrappers are released, the activity finishes and
        // exitApp ends the whole process, stopping the service as well; cancel only closes the
        // dialog.
        Utils.showConfirmDialog(this, R.string.exit_alert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    shutdownWrappers();
                    ControllerActivity.this.finish();
                    RenneriaCNCApp.getInstance().exitApp();
                }

                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // keep_screen_on defaults to true, so the screen stays on unless the setting was turned
        // off.
        if (preferences.getBoolean("keep_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_controller);

        tabHost = (TabHost) findViewById(R.id.tabHost);
        // TabHost needs setup before tabs can be added, and the wrappers built next are given this
        // host.
        tabHost.setup();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Created before bootstrap binds the service, because onServiceConnected calls into them.
        machineWrapper = new MachineControllerWrapper(this, tabHost);
        fileModeWrapper = new FileModeWrapper(this, tabHost);
        macrosWrapper = new MacrosWrapper(this, tabHost);
        machineStatusWrapper = new MachineStatusWrapper(this);

        logListView = (ListView) findViewById(R.id.listViewLogs);
        logAdapter = new MessageAdapter(this);
        logListView.setAdapter(logAdapter);

        bootstrap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_controller, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the wrappers keep their settings and macros here
        machineWrapper.onStop();
        fileModeWrapper.onStop();
        macrosWrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shutdownWrappers();
        // the service outlives this screen, so its listeners and the binding go here; with no
        // binder held this does nothing
        serviceConnection.onServiceDisconnected(null);
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        if (item.getItemId() == R.id.settings) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.connect) {
            // The dialog reports the chosen type back through onConnectionTypeSelected.
            ConnectDialog connectDialog = new ConnectDialog(this, this);
            connectDialog.show();

        } else if (item.getItemId() == R.id.help) {
            intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2 && allPermissionsGranted(grantResults)) {
            onPermissionsReady();
            return;
        }

        Toast.makeText(this, R.string.need_permission, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        RenneriaCNCApp.getInstance().exitApp();
    }


}
