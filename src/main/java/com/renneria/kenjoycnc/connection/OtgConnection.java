/*
 * Drives a USB serial port through the usb-serial library and feeds it into the shared Connection
 * machinery. open() opens the port's device through UsbManager and sets the baud rate with 8 data
 * bits, one stop bit and no parity. It then starts a reader task on the app executor and the
 * inherited writer. The reader passes each non-empty read to receiveBytes. close() clears the
 * connected flag, which ends the reader and writer loops, and closes the port.
 */
package com.renneria.kenjoycnc.connection;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.renneria.kenjoycnc.RenneriaCNCApp;

import java.io.IOException;

public class OtgConnection extends Connection {

    private UsbManager usbManager;
    private UsbSerialPort serialPort;
    private int baudRate;
    private byte[] readBuffer = new byte[128];
    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            int length;
            byte [] buffer;

            while (isConnected()) {
                try {
                    // Passes 0 as the timeout argument; only positive lengths are forwarded. An
                    // IOException is printed and the loop continues while connected.
                    length = serialPort.read(readBuffer, 0);
                    if (length > 0) {
                        buffer = new byte[length];
                        System.arraycopy(readBuffer, 0, buffer, 0, length);
                        receiveBytes(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public OtgConnection(Context context, UsbSerialPort port, int baud) {
        super();
        serialPort = port;
        baudRate = baud;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    protected void sendBytes(byte[] bytes) throws IOException {
        // A flush with nothing buffered arrives here as an empty array and sends nothing.
        if (bytes.length > 0) {
        serialPort.write(bytes, 0);
            Log.d("OtgConnection", "send data: " + new String(bytes));
        }
    }

    @Override
    public boolean open() throws IOException {
        UsbDeviceConnection connection = usbManager.openDevice(serialPort.getDriver().getDevice());
        serialPort.open(connection);
        serialPort.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        connected = true;
        RenneriaCNCApp.executor.execute(readerTask);
        startWriter();
        return true;
    }

    @Override
    public void close() throws IOException {
        connected = false;
        serialPort.close();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
