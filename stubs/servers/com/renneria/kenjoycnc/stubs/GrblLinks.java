// Stands in for the cables between the app and the GRBL machine under Robolectric: the Bluetooth
// socket pipes and the USB bulk transfers lead to a GrblMachine.
package com.renneria.kenjoycnc.stubs;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class GrblLinks {

    /**
     * A machine on the far end of the one socket ShadowBluetoothDevice hands out: it reads what
     * the app writes and answers into the app's input stream.
     */
    public static GrblMachine bluetooth(BluetoothSocket socket) {
        return GrblMachine.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), null);
    }

    /** A USB serial adapter with one interface holding a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice usbDevice() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "grbl", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Arduino", "GRBL", "1.0", new UsbConfiguration[]{configuration}, "grbl-1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "grbl-1";
            }
        });
    }

    /**
     * Shadow of the app's UsbDeviceConnection (use with @Config(shadows = GrblLinks.UsbLink.class)):
     * claiming the interface plugs in a new machine; bulk OUT transfers feed it, bulk IN transfers
     * return its answers.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        /** The machine behind the interface claimed last. */
        public static volatile GrblMachine machine;

        private final LinkedBlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        private volatile boolean plugged;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            plugged = true;
            machine = new GrblMachine(new OutputStream() {
                @Override
                public void write(int b) {
                    answers.add(b & 0xFF);
                }

                @Override
                public void close() {
                    // the machine was switched off
                    plugged = false;
                }
            });
            return super.claimInterface(usbInterface, force);
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            plugged = false;
            return super.releaseInterface(usbInterface);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (!plugged) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                machine.feed(buffer, offset, length);
                return length;
            }
            try {
                Integer b = answers.poll(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS);
                int count = 0;
                while (b != null && count < length) {
                    buffer[offset + count++] = (byte) (int) b;
                    b = count < length ? answers.poll() : null;
                }
                return count;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
