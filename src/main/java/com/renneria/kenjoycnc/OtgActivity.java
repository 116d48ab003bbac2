/*
 * Lists USB serial ports and opens a connection to the one the user taps. onCreate binds
 * CoreService and starts a background search on the app executor, whose result refills the ports
 * list behind the adapter. A tap wraps the port in an OtgConnection at 115200 baud and passes it
 * to the service binder, if one is bound. The binder reports CONNECTED, which detaches the
 * listeners, finishes this activity and starts ControllerActivity, or OPEN_FAILED, which shows an
 * error dialog on the UI thread. detachService runs on service disconnect, on success and in
 * onDestroy, and does nothing once the binder is null.
 */
package com.renneria.kenjoycnc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.HexDump;
import com.renneria.kenjoycnc.connection.OtgConnection;
import com.renneria.kenjoycnc.control.ControllerEvent;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.services.CoreService;
import com.renneria.kenjoycnc.services.GrblServiceEvent;
import com.renneria.kenjoycnc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OtgActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,IEventListener{

    private List<UsbSerialPort> ports = new ArrayList<>();
    private ListView deviceList;
    private TextView emptyView;
    private ProgressBar progressBar;

    private UsbManager usbManager;

    private ArrayAdapter<UsbSerialPort> deviceAdapter;

    /**
     * The binder is null until onServiceConnected runs and again after detachService. connectPort
     * does nothing while it is null.
     */
    private CoreService.GrblServiceBinder serviceBinder;

    private AsyncTask findTask;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceBinder = (CoreService.GrblServiceBinder) binder;
            serviceBinder.addListener(ControllerEvent.CONNECTED,OtgActivity.this);
            serviceBinder.addListener(GrblServiceEvent.OPEN_FAILED,OtgActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            detachService();
        }
    };


    /**
     * A raw AsyncTask: findDevices runs on the executor thread, and onDevicesFound runs on the UI
     * thread after the result is cast back to a port list.
     */
    private class FindDeviceTask extends AsyncTask{

        protected List<UsbSerialPort> findDevices(Object[] objects){
            List<UsbSerialDriver> drivers =
                    UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            List<UsbSerialPort> devices = new ArrayList<>();
            for(UsbSerialDriver driver : drivers){
                List<UsbSerialPort> ports = driver.getPorts();
                devices.addAll(ports);
            }
            return devices;
        }

        protected void onDevicesFound(List<UsbSerialPort> devices){
            progressBar.setVisibility(View.GONE);
            // The adapter holds this same list instance, so it is cleared and refilled in place
            // rather than replaced.
            ports.clear();
            ports.addAll(devices);
            deviceAdapter.notifyDataSetChanged();
            if(devices.isEmpty()){
                emptyView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return findDevices(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDevicesFound((List<UsbSerialPort>) o);
        }
    }

    private class DeviceAdapter extends ArrayAdapter{
        public DeviceAdapter(@NonNull Context context) {
            // The activity's ports list is passed as the backing data, so getView and onItemClick
            // can index ports directly.
            super(context, android.R.layout.simple_list_item_2, ports);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TwoLineListItem row;
            if (convertView == null){
                LayoutInflater inflater =
                        (LayoutInflater) OtgActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = (TwoLineListItem) inflater.inflate(android.R.layout.simple_list_item_2, null);
            } else {
                row = (TwoLineListItem) convertView;
            }

            final UsbSerialDriver driver = ports.get(position).getDriver();
            final UsbDevice device = driver.getDevice();

            // The ids are cast to short so that HexDump's short overload prints them in
            // hexadecimal.
            final String title = String.format("Vendor %s Product %s",
                    HexDump.toHexString((short)device.getVendorId()),
                    HexDump.toHexString((short)device.getProductId()));
            row.getText1().setText(title);


            // The subtitle is the simple class name of the driver that matched the device.
            final String subtitle = driver.getClass().getSimpleName();
            row.getText2().setText(subtitle);

            return row;
        }
    }

    private void startDeviceSearch(){
        progressBar.setVisibility(View.VISIBLE);
        findTask = new FindDeviceTask();
        // The task runs on the shared app executor instead of AsyncTask's default one.
        findTask.executeOnExecutor(RenneriaCNCApp.executor);
    }

    private void connectPort(UsbSerialPort port){
        // The baud rate is fixed at 115200 for every port.
        OtgConnection connection = new OtgConnection(this,port,115200);
        if(serviceBinder != null){
            serviceBinder.openConnection(connection);
        }
    }

    private void detachService(){
        if(serviceBinder != null){
            serviceBinder.removeListener(ControllerEvent.CONNECTED,this);
            serviceBinder.removeListener(GrblServiceEvent.OPEN_FAILED,this);
            serviceBinder = null;
        }
    }

    @Override
    public void onEvent(Event e) {
        if(e instanceof ControllerEvent){
            if(e.type.equals(ControllerEvent.CONNECTED)) {
                // The listeners are removed before finishing, so the closing activity receives no
                // further events from the binder.
                detachService();
                finish();
                startActivity(new Intent(this,ControllerActivity.class));
            }
        }else if(e instanceof GrblServiceEvent){
            if(e.type == GrblServiceEvent.OPEN_FAILED){
                // The dialog is posted to the UI thread so it is shown there, whichever thread
                // delivered the event.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showMessageDialog(OtgActivity.this,R.string.open_fail);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otg);
        deviceList = (ListView) findViewById(R.id.listViewDevice);
        emptyView = (TextView) findViewById(R.id.textViewEmptyDevice);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        deviceAdapter = new DeviceAdapter(this);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);

        emptyView.setVisibility(View.GONE);

        // BIND_AUTO_CREATE starts the service if needed. The binder arrives asynchronously, so a
        // tap before onServiceConnected sends nothing.
        bindService(new Intent(this, CoreService.class),serviceConnection,BIND_AUTO_CREATE);

        // usbManager must be set before startDeviceSearch, because findDevices reads it on the
        // background thread.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        startDeviceSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate; no CONNECTED may have come to detach it.
        detachService();
        unbindService(serviceConnection);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes ports directly, because the adapter is backed by that list.
        UsbSerialPort port = ports.get(position);
        connectPort(port);
    }
}
