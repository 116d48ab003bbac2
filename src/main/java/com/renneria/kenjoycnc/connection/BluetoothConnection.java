/*
 * Connects to a Bluetooth device over an RFCOMM socket and feeds the socket's streams into the
 * shared Connection machinery. open() connects the socket and takes its streams. It then starts a
 * reader on the app executor that copies each read into a fresh array and hands it to
 * receiveBytes. Last, it starts the inherited writer, which sends through sendBytes. The reader
 * stops when isConnected turns false or a read throws.
 */
package com.renneria.kenjoycnc.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.renneria.kenjoycnc.RenneriaCNCApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection extends Connection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    private byte[] readBuffer = new byte[512];
    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            while (isConnected()) {
                try {
                    // Reads only once available() reports bytes, so each pass re-checks
                    // isConnected instead of waiting inside read.
                    if (inputStream.available() > 0) {
                        int length = inputStream.read(readBuffer);
                        // Copies just the bytes read, e.g. 20 of the 512, because readBuffer is
                        // reused on the next pass.
                        byte[] buffer = new byte[length];
                        System.arraycopy(readBuffer, 0, buffer, 0, length);
                        receiveBytes(buffer);
                    }
                } catch (IOException ignored) {
                    break;
                }
            }
        }
    };

    public BluetoothConnection(BluetoothAdapter adapter, BluetoothDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    protected void sendBytes(byte[] bytes) throws IOException {
        outputStream.write(bytes);
        outputStream.flush();
    }

    @Override
    public boolean open() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        connected = true;
        RenneriaCNCApp.executor.execute(readerTask);
        startWriter();
        return true;
    }

    @Override
    public void close() throws IOException {
        // Acts only while connected; afterwards the flag is false and socket is null, so a second
        // close() does nothing.
        if (isConnected()) {
            socket.close();
            socket = null;
            connected = false;
        }
    }

    @Override
    public boolean isConnected() {
        // All three must hold: the flag set by open(), a socket that close() has not cleared, and
        // the socket's own connected state.
        return connected && socket != null && socket.isConnected();
    }
}
