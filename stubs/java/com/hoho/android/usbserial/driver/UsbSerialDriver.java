// Stands in for usb-serial-for-android's UsbSerialDriver: only what OtgActivity calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/**
 * One USB serial device with a single port.
 */
public class UsbSerialDriver {
    private UsbDevice device;
    private UsbSerialPort port;

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new UsbSerialPort(this);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
