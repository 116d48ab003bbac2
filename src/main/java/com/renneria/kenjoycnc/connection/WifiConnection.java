/*
 * Serves the link over TCP. The constructor binds a ServerSocket on the given port. open() blocks
 * in accept() until one client connects, then starts the inherited writer and a reader task on the
 * app executor. The reader polls available(), copies each read into a fresh array and passes it to
 * receiveBytes, stopping when isConnected turns false or a read throws. close() closes the client
 * streams and socket if connected, and always closes the server socket, so a later open() cannot
 * accept again. getIpAddress reports the device's Wi-Fi address.
 */
package com.renneria.kenjoycnc.connection;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renneria.kenjoycnc.RenneriaCNCApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiConnection extends Connection {

    private ServerSocket serverSocket;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    private int port;
    private Context context;

    private byte[] readBuffer = new byte[512];
    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            while (isConnected()) {
                try {
                    if (inputStream.available() > 0) {
                        int length = inputStream.read(readBuffer);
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

    public WifiConnection(Context context, int port) throws IOException {
        super();
        this.context = context;
        this.port = port;
        serverSocket = new ServerSocket(port);
        // Sets the receive buffer size proposed for accepted sockets to 512 bytes, the same size
        // as readBuffer.
        serverSocket.setReceiveBufferSize(512);
    }

    /**
     * Masks each shifted byte to 0-255, so sign extension from >> does not leak into the top part;
     * e.g. 0x0100A8C0 gives 192.168.0.1.
     */
    public static String intToIp(int addr) {
        return (addr & 0xFF) + "." +
                ((addr >> 8) & 0xFF) + "." +
                ((addr >> 16) & 0xFF) + "." +
                (addr >> 24 & 0xFF);
    }

    @Override
    protected void sendBytes(byte[] bytes) throws IOException {
        // Skips the write when no client is connected, so the writer's flushes after close() send
        // nothing.
        if (isConnected()) {
            outputStream.write(bytes);
            outputStream.flush();
        }
    }

    @Override
    public boolean open() throws IOException {
        socket = serverSocket.accept();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        connected = true;
        startWriter();
        RenneriaCNCApp.executor.execute(readerTask);
        return true;
    }

    @Override
    public void close() throws IOException {
        if (isConnected()) {
            inputStream.close();
            outputStream.close();
            socket.close();
        }
        serverSocket.close();
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected && socket != null && socket.isConnected();
    }

    public String getIpAddress() {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo.getIpAddress() returns an int, which intToIp renders low byte first.
        WifiInfo info = manager.getConnectionInfo();
        return intToIp(info.getIpAddress());
    }
}
