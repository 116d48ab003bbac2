// Stands in for usb-serial-for-android's UsbSerialPort: only what OtgActivity and OtgConnection call.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * A CDC-style serial port: bytes move with bulk transfers on the interface's bulk endpoints, the
 * line settings go out as a SET_LINE_CODING control request.
 */
public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    /** The first interface with a bulk IN and a bulk OUT endpoint, or null. */
    UsbInterface findInterface() {
        UsbDevice device = driver.getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            readEndpoint = null;
            writeEndpoint = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint != null && writeEndpoint != null) {
                return candidate;
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("USB device not opened");
        }
        // Claims the first interface with a bulk IN and a bulk OUT endpoint; the library's drivers
        // choose interfaces by chip type, e.g. the CDC driver claims its control and data
        // interfaces.
        usbInterface = findInterface();
        if (usbInterface == null || !connection.claimInterface(usbInterface, true)) {
            throw new IOException("No serial interface to claim");
        }
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Every stop-bits value except STOPBITS_1 is sent as code 2 (two stop bits); the library's
        // CDC driver sends 1.5 stop bits as code 1 and rejects unknown values.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("Setting line coding failed");
        }
    }

    /** Returns the bytes read, 0 when none came; timeout 0 waits as long as the device lets it. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        int length = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(length, 0);
    }

    public int write(byte[] src, int timeoutMillis) throws IOException {
        int offset = 0;
        while (offset < src.length) {
            int length = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMillis);
            if (length < 0) {
                throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += length;
        }
        return offset;
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }
}
