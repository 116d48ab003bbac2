// Stands in for usb-serial-for-android's UsbSerialProber: only what OtgActivity calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that have a bulk IN and a bulk OUT endpoint, as serial adapters
 * do.
 */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        // Accepts any device with a bulk endpoint pair; the library's default prober matches known
        // vendor and product IDs.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = new UsbSerialDriver(device);
            if (driver.getPorts().get(0).findInterface() != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }
}
