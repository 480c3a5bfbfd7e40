/*
 * Stand-in for the phone's Bluetooth radio, which can't be had here: a Robolectric shadow of
 * BluetoothAdapter that keeps the server socket the app listens on, so that the stand-in device
 * can connect to it.
 */
package com.elmera.colorimeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowRadioAdapter extends ShadowBluetoothAdapter {
    private static BluetoothServerSocket listening;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        // A radio that is off listens on nothing; the real adapter throws IOException, which this
        // shadow's inherited signature does not declare.
        if (!isEnabled()) {
            ShadowRadioAdapter.<RuntimeException>raise(new IOException("Bluetooth is off"));
        }
        listening = ShadowBluetoothServerSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, false, false,
                new ParcelUuid(uuid));
        return listening;
    }

    /**
     * Connects a remote device to the server socket the app listens on; null when it listens on
     * none.
     */
    public static BluetoothSocket connect(BluetoothDevice device) {
        if (listening == null) {
            return null;
        }
        ShadowRadioServerSocket server = Shadow.extract(listening);
        return server.connect(device);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** A new phone: nothing listens yet. */
    static void forgetServerSocket() {
        listening = null;
    }
}
