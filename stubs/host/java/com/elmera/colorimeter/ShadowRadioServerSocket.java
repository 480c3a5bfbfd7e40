/*
 * Stand-in for the Bluetooth radio's listening socket, which can't be had here: a Robolectric
 * shadow of BluetoothServerSocket. accept() waits for a device to connect, and close() makes a
 * waiting accept() throw, as on a phone.
 */
package com.elmera.colorimeter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(BluetoothServerSocket.class)
public class ShadowRadioServerSocket {
    private BluetoothSocket pending;
    private boolean closed;

    @Implementation
    protected synchronized BluetoothSocket accept(int timeout) throws IOException {
        try {
            while (pending == null && !closed) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (closed) {
            throw new IOException("Socket closed");
        }
        BluetoothSocket socket = pending;
        pending = null;
        return socket;
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        notifyAll();
    }

    /**
     * A device connects: returns the app's end of the new link, or null once the socket is closed.
     */
    synchronized BluetoothSocket connect(BluetoothDevice device) {
        if (closed) {
            return null;
        }
        pending = ShadowRadioSocket.create(device);
        notifyAll();
        return pending;
    }
}
