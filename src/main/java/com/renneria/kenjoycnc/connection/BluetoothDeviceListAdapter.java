/*
 * Keeps an ordered list of Bluetooth devices for a list view and adds each device at most once.
 * Every real change refreshes the view, and each row uses the platform two-line layout.
 */
package com.renneria.kenjoycnc.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices found by a Bluetooth scan: name over address, each device once.
 */
public class BluetoothDeviceListAdapter extends BaseAdapter {
    private Context context;
    private List<BluetoothDevice> devices = new ArrayList<>();

    public BluetoothDeviceListAdapter(Context context) {
        this.context = context;
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    public void addDevice(BluetoothDevice device) {
        // contains uses BluetoothDevice.equals, which compares addresses. A device the scan
        // reports again is therefore ignored, and no refresh is raised.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyDataSetChanged();
        }
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list is cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its two texts are replaced.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
