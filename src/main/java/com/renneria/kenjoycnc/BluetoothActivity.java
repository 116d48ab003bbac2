/*
 * Lists nearby Bluetooth devices and opens a connection to the one the user picks, through a bound
 * CoreService. initBluetooth gates everything: it needs an adapter, an enabled radio and, on
 * Android M and later, location permission. Each missing step asks the user, and initBluetooth
 * runs again from onActivityResult or onRequestPermissionsResult. Once every check passes, it
 * starts discovery, whose results arrive through discoveryReceiver, and binds the service.
 * Listeners on the binder report either a connection, which closes the screen, or an open failure,
 * which shows a dialog.
 */
package com.renneria.kenjoycnc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renneria.kenjoycnc.connection.BluetoothConnection;
import com.renneria.kenjoycnc.connection.BluetoothDeviceListAdapter;
import com.renneria.kenjoycnc.control.ControllerEvent;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.services.CoreService;
import com.renneria.kenjoycnc.services.GrblServiceEvent;
import com.renneria.kenjoycnc.utils.Utils;

public class BluetoothActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, IEventListener {
  private ListView deviceListView;
  private BluetoothDeviceListAdapter deviceAdapter;
  private ProgressDialog progressDialog;

  /**
   * True while a scan runs. It is cleared by stopDiscovery or when the adapter broadcasts that
   * discovery finished.
   */
  private boolean discovering;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Set only once every check in initBluetooth passes. Until then, starting and stopping discovery
   * do nothing.
   */
  private boolean permissionsGranted;
  private CoreService.GrblServiceBinder serviceBinder;
  /**
   * Holds the result of bindService and decides whether onDestroy must unbind.
   */
  private boolean serviceBound;

  private void initBluetooth() {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Without an adapter the list stays empty and permissionsGranted stays false, so scanning can
    // never start.
    if (bluetoothAdapter == null) {
      Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
      return;
    }
    if (!bluetoothAdapter.isEnabled()) {
      Utils.showConfirmDialog(this, R.string.bluetooth_not_enable, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is matched in onActivityResult, which reruns these checks once
            // Bluetooth is on.
            startActivityForResult(enableIntent, 1);
          }
          dialogInterface.dismiss();
        }
      });
      return;
    }
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        // When a rationale is due, a toast explains it before the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
          Toast.makeText(this, R.string.bluetooth_need_location_permissions, Toast.LENGTH_LONG).show();
        // Request code 2 is matched in onRequestPermissionsResult, which reruns initBluetooth only
        // if every result is a grant.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        return;
      }
    }
    permissionsGranted = true;
    startDiscovery();
    serviceBound = bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  private void startDiscovery() {
    if (!permissionsGranted) return;
    discovering = true;
    // Clearing the list first keeps devices from an earlier scan out of the new one.
    deviceAdapter.clearDevices();
    bluetoothAdapter.startDiscovery();
    // Rebuilds the menu so the progress view and the Scan and Stop enablement follow the new
    // state.
    invalidateOptionsMenu();
  }

  private void stopDiscovery() {
    if (!permissionsGranted) return;
    discovering = false;
    bluetoothAdapter.cancelDiscovery();
    invalidateOptionsMenu();
  }

  private void unbindGrblService() {
    if (serviceBinder != null) {
      // Removes both listeners added in onServiceConnected; the binding itself stays until
      // onDestroy.
      serviceBinder.removeListener(ControllerEvent.CONNECTED, this);
      serviceBinder.removeListener(GrblServiceEvent.OPEN_FAILED, this);
      serviceBinder = null;
    }
  }

  @Override
  public void onEvent(Event event) {
    if (event instanceof ControllerEvent) {
      if (event.type.equals(ControllerEvent.CONNECTED)) {
        // Once the service reports a connection, the progress dialog is closed, the listeners are
        // dropped and the screen finishes.
        if (progressDialog != null) progressDialog.dismiss();
        unbindGrblService();
        finish();
      }
    } else if (event instanceof GrblServiceEvent) {
      if (event.type == GrblServiceEvent.OPEN_FAILED) {
        if (progressDialog != null) progressDialog.dismiss();

        // The message dialog is created through runOnUiThread, so it is built on the UI thread
        // whichever thread delivers the event.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Utils.showMessageDialog(BluetoothActivity.this, R.string.open_fail);
          }
        });
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful enable request retries setup. A refused request leaves the screen without
    // discovery.
    if (resultCode == Activity.RESULT_OK && requestCode == 1) {
      initBluetooth();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bluetooth);

    deviceListView = (ListView) findViewById(R.id.listViewDevice);
    deviceAdapter = new BluetoothDeviceListAdapter(this);
    deviceListView.setAdapter(deviceAdapter);
    deviceListView.setOnItemClickListener(this);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    // Registered before initBluetooth so that devices found by the first scan are caught.
    // onDestroy unregisters it.
    registerReceiver(discoveryReceiver, intentFilter);

    initBluetooth();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_bluetooth, menu);
    // While scanning, the refresh item shows an indeterminate progress view in place of its normal
    // look.
    if (discovering)
      menu.findItem(R.id.menuRefresh).setActionView(R.layout.actionbar_indeterminate_progress);
    else
      menu.findItem(R.id.menuRefresh).setActionView(null);
    // Scan and Stop are each enabled only in the matching state, and only after permissions are
    // granted.
    menu.findItem(R.id.menuScan).setEnabled(!discovering && permissionsGranted);
    menu.findItem(R.id.menuStop).setEnabled(discovering && permissionsGranted);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(discoveryReceiver);
    // Discovery runs on the adapter rather than the activity, so a scan still running is cancelled
    // here.
    stopDiscovery();
    unbindGrblService();
    // Bound even after CONNECTED cleared the binder.
    if (serviceBound) {
      unbindService(serviceConnection);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    BluetoothDevice device = deviceAdapter.getDevice(position);
    // Only bonded devices are connected to. Other devices send the user to the system Bluetooth
    // settings to pair first.
    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
      progressDialog = ProgressDialog.show(this, getString(R.string.waiting), getString(R.string.connecting));
      BluetoothConnection connection = new BluetoothConnection(bluetoothAdapter, device);
      // The service opens the connection, and the outcome arrives later in onEvent as CONNECTED or
      // OPEN_FAILED.
      this.serviceBinder.openConnection(connection);
    } else {
      Intent intent = new Intent();
      intent.setAction("android.settings.BLUETOOTH_SETTINGS");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menuScan:
        startDiscovery();
        break;
      case R.id.menuStop:
        stopDiscovery();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 2) {
      // Both fine and coarse location must be granted for setup to continue.
      boolean isPermissionOK = true;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          isPermissionOK = false;
          break;
        }
      }

      if (isPermissionOK) {
        initBluetooth();
      } else {
        Toast.makeText(this, R.string.bluetooth_need_location_permissions, Toast.LENGTH_LONG).show();
      }
    }
  }

  public BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Each found device is added to the list as its broadcast arrives.
        deviceAdapter.addDevice(device);
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        // When discovery ends on its own, the flag is cleared and the menu refreshed, just as
        // stopDiscovery does.
        discovering = false;
        invalidateOptionsMenu();
      }
    }
  };

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Casts the binder to CoreService's binder type and registers for the two events that
      // onEvent handles.
      serviceBinder = (CoreService.GrblServiceBinder) iBinder;
      serviceBinder.addListener(ControllerEvent.CONNECTED, BluetoothActivity.this);
      serviceBinder.addListener(GrblServiceEvent.OPEN_FAILED, BluetoothActivity.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // If the service goes away, only the listeners are dropped. serviceBound stays true, so
      // onDestroy still unbinds.
      unbindGrblService();
    }
  };
}
