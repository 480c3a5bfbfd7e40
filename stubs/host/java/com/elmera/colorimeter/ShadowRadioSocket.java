/*
 * Stand-in for a Bluetooth RFCOMM link, which can't be had here: a Robolectric shadow of
 * BluetoothSocket whose streams are the app's ends of two pipes; the device stand-in holds the
 * other ends. When the app closes the socket, what it sent still arrives and the device then
 * reads the end; when the link drops, a read waiting on either side throws.
 */
package com.elmera.colorimeter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

@Implements(BluetoothSocket.class)
public class ShadowRadioSocket {
    private Pipe toApp;
    private Pipe fromApp;
    private volatile boolean connected = true;

    static BluetoothSocket create(BluetoothDevice device) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        return socket;
    }

    private synchronized void open() throws IOException {
        if (toApp == null) {
            toApp = Pipe.open();
            fromApp = Pipe.open();
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        open();
        return Channels.newInputStream(toApp.source());
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        open();
        return Channels.newOutputStream(fromApp.sink());
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() throws IOException {
        connected = false;
        open();
        toApp.source().close();
        fromApp.sink().close();
    }

    /** The radio link drops: both sides' ends close. */
    void dropLink() throws IOException {
        close();
        toApp.sink().close();
        fromApp.source().close();
    }

    /** What the app writes, read on the device's side. */
    InputStream deviceInput() throws IOException {
        open();
        return Channels.newInputStream(fromApp.source());
    }

    /** What the device writes, for the app to read. */
    OutputStream deviceOutput() throws IOException {
        open();
        return Channels.newOutputStream(toApp.sink());
    }
}
