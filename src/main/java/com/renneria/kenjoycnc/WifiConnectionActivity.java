/*
 * Binds to CoreService on creation and subscribes to CONNECTED and OPEN_FAILED through its binder.
 * On a button press it parses the port, creates a WifiConnection, shows the address in a
 * cancellable progress dialog and hands the connection to the binder. CONNECTED gives the
 * connection up to the service side and finishes the activity. OPEN_FAILED closes the connection
 * and reports the failure. The connection field is shared by both paths and onDestroy: once it is
 * set to null, this activity no longer closes it.
 */
package com.renneria.kenjoycnc;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renneria.kenjoycnc.connection.WifiConnection;
import com.renneria.kenjoycnc.control.ControllerEvent;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.services.CoreService;
import com.renneria.kenjoycnc.services.GrblServiceEvent;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Listens on a port of this device until the machine connects over Wi-Fi, through CoreService.
 * It finishes when CONNECTED arrives, as BluetoothActivity does.
 */
public class WifiConnectionActivity extends AppCompatActivity implements View.OnClickListener, IEventListener {
    private EditText portField;
    private TextView addressView;
    private ProgressDialog progressDialog;

    /** The connection being opened; null once the controller owns it. */
    private WifiConnection connection;

    /**
     * Null until the service is bound, and null again after detachService.
     */
    private CoreService.GrblServiceBinder serviceBinder;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Listeners are added only once the binder arrives, so events raised before the bind
            // completes are not seen.
            serviceBinder = (CoreService.GrblServiceBinder) binder;
            serviceBinder.addListener(ControllerEvent.CONNECTED, WifiConnectionActivity.this);
            serviceBinder.addListener(GrblServiceEvent.OPEN_FAILED, WifiConnectionActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the listeners and the binder reference when the service goes away
            // unexpectedly.
            detachService();
        }
    };

    /**
     * A second call finds serviceBinder null and does nothing, so onServiceDisconnected, the
     * CONNECTED path and onDestroy can all call it.
     */
    private void detachService() {
        if (serviceBinder != null) {
            serviceBinder.removeListener(ControllerEvent.CONNECTED, this);
            serviceBinder.removeListener(GrblServiceEvent.OPEN_FAILED, this);
            serviceBinder = null;
        }
    }

    /**
     * A close failure is only logged. The field is cleared anyway, so this method never closes the
     * same connection twice.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            connection = null;
        }
    }

    @Override
    public void onClick(View v) {
        int port;
        try {
            // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for
            // an empty or non-numeric port. The multi-catch shows the same dialog for that and for
            // exceptions from the WifiConnection constructor.
            port = Integer.parseInt(portField.getText().toString());
            connection = new WifiConnection(this, port);
        } catch (IllegalArgumentException | IOException e) {
            Utils.showMessageDialog(this, R.string.open_fail);
            return;
        }
        String address = connection.getIpAddress() + ":" + port;
        addressView.setText(MessageFormat.format(getString(R.string.wifi_waiting), address));
        // Cancelling closes the listening socket, which ends the wait with OPEN_FAILED.
        progressDialog = ProgressDialog.show(this, getString(R.string.waiting), addressView.getText(), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        closeConnection();
                    }
                });
        // Called after progressDialog is set, so an OPEN_FAILED that arrives quickly has a dialog
        // to dismiss.
        serviceBinder.openConnection(connection);
    }

    @Override
    public void onEvent(Event event) {
        // Clearing connection first hands it over for good, so the closeConnection call in
        // onDestroy leaves it open.
        if (event.type == ControllerEvent.CONNECTED) {
            connection = null;
            if (progressDialog != null) progressDialog.dismiss();
            detachService();
            finish();

        } else if (event.type == GrblServiceEvent.OPEN_FAILED) {
            // The failure's UI work is posted to the UI thread. The connection is closed and
            // cleared, so the next press starts fresh.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) progressDialog.dismiss();
                    closeConnection();
                    Utils.showMessageDialog(WifiConnectionActivity.this, R.string.open_fail);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connection);
        portField = (EditText) findViewById(R.id.editTextPort);
        addressView = (TextView) findViewById(R.id.textViewAddress);
        findViewById(R.id.btnListen).setOnClickListener(this);

        // BIND_AUTO_CREATE starts the service if needed. The event listeners are attached later,
        // in onServiceConnected.
        bindService(new Intent(this, CoreService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed before unbinding, so the service keeps no reference to the
        // destroyed activity.
        detachService();
        unbindService(serviceConnection);
        // leaving while waiting stops listening
        closeConnection();
    }
}
