package com.elmera.colorimeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth server side of calibration. It accepts one RFCOMM connection, performs the handshake,
 * then runs a metering thread. Every state change is posted to the fragment's Handler as
 * MESSAGE_STATE_CHANGE.
 */
public class CalibrateService {
    // Debugging
    private static final String TAG = "CalibrateService";

    private AcceptThread acceptThread;
    private CalibrationThread connectedThread;
    private BluetoothSocket socket;
    /**
     * One of the STATE_ values. After construction it changes only through setState.
     */
    private int state;
    final CalibrationFragment fragment;
    private final BluetoothAdapter adapter;
    private final Handler handler;

    // Unique UUID for this application
    private static final UUID SERVICE_UUID = UUID.fromString("BE0277F1-5B28-46A2-AA5F-C0A7F263CD24");

    // Message types sent to the Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_TOAST= 5;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_DIALOG = 6;
    public static final int MESSAGE_INCOMPATIBLE = 7;
    public static final int MESSAGE_FILE_EXISTS = 8;

    // Bundle keys of the messages sent to the Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    private final byte[] appVersion;

    // Service state values
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int STATE_METERING = 4;
    /**
     * connectToDevice rejects a device record whose version is below this one.
     */
    private static final byte[] MINIMUM_DEVICE_VERSION = { 2, 1, 0, 0, 0 };
    /**
     * The AMOLED flag, set through setAmoled; picks the mode when the device reports -1.
     */
    private boolean amoled;
    // -1 while no device mode is known
    private int mode;
    /**
     * True when the handshake reported calibration type 2. It selects ColorBalanceThread over
     * MeteringThread.
     */
    private boolean colorBalanceOnly = false;

    /**
     * Waits for incoming connections and hands each socket to connectToDevice under the service
     * lock.
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            // A failed listen is only logged.
            BluetoothServerSocket tmp = null;

            try {
                tmp = adapter.listenUsingInsecureRfcommWithServiceRecord("Camera Colorimeter", SERVICE_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            serverSocket = tmp;
        }

        @Override
        public void run() {
            setName("AcceptThread");

            // Listen to the server socket while we're not connected
            while (serverSocket != null && state != STATE_CONNECTED) {
                try {
                    CalibrateService.this.socket = serverSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "accept() failed", e);
                    break;
                }

                // If a connection was accepted
                if (CalibrateService.this.socket != null) {
                    // The state check and handshake run under the service lock so startListening
                    // or stopAll cannot change state in between.
                    synchronized (CalibrateService.this) {
                        switch (state) {
                            case STATE_LISTEN:
                                // A failed handshake falls through, and the socket is closed like
                                // an unwanted one.
                                if (connectToDevice()) {
                                    break;
                                }
                                // fall through
                            case STATE_NONE:
                            case STATE_CONNECTED:
                                // Either not ready or already connected.
                                // Terminate new socket.
                                try {
                                    CalibrateService.this.socket.close();
                                    CalibrateService.this.socket = null;
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not close unwanted socket", e);
                                }
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Closing the server socket makes a blocked accept() throw, which ends run().
         */
        public void cancel() {
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    /**
     * Reads a 65-byte device record and replies with 0xF0 followed by this side's record. A device
     * asking for calibration type 1 when the camera cannot do full calibration is answered with
     * calibration type 2, and null is returned.
     */
    private DeviceRecord performHandshake(InputStream input, OutputStream output)
            throws IOException {
        DeviceRecord deviceRecord = DeviceRecord.fromBytes(readBytes(input, ColorBalanceThread.PACKET_SIZE), 1);
        boolean refused = false;
        if (deviceRecord.calibrationType == 1 && !fragment.isFullCalibration()) {
            deviceRecord = new DeviceRecord(deviceRecord.version, deviceRecord.label, (byte)2, deviceRecord.mode, deviceRecord.cameraMode);
            refused = true;
        }
        // A mode of -1 from the device means unknown, so the AMOLED flag picks 1 or 0.
        mode = deviceRecord.mode;
        if (mode == -1) {
            mode = amoled ? 1 : 0;
        }
        updateUiState();
        // The reply echoes the calibration type, sends the resolved mode, and adds the camera's
        // mode as a byte.
        DeviceRecord replyRecord = new DeviceRecord(appVersion, Build.MODEL, deviceRecord.calibrationType, (byte) mode, (byte) fragment.getCamera().getMode());
        try {
            output.write(0xf0);
            output.write(replyRecord.toBytes());
        } catch (IOException e) {
            e.printStackTrace();
            // An unsent reply fails the handshake, so the device is not counted as connected.
            throw e;
        }
        if (refused) {
            return null;
        } else {
            return deviceRecord;
        }
    }

    /**
     * Writes bytes, then waits up to 15 s for a one-byte reply read on a helper thread, because
     * InputStream.read has no timeout. On timeout it reports an error, closes the socket and
     * returns null.
     */
    private byte[] writeAndAwaitReply(final BluetoothSocket socket, final InputStream input, final OutputStream output, byte[] bytes) {
        try {
            output.write(bytes);
            final IOException[] ioException = new IOException[1];
            final byte reply[] = new byte[1];
            final Object finished = new Object();
            final boolean[] finishedFlag = new boolean[1];
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < reply.length; i++) {
                            reply[i] = (byte)input.read();
                        }
                    }
                    catch (IOException e) {
                        ioException[0] = e;
                    }
                    synchronized(finished) {
                        finishedFlag[0] = true;
                        finished.notify();
                    }
                }
            });
            reader.start();
            // The reader sets finishedFlag under the same lock, so a reply that arrives before
            // wait is still counted, and is not waited for.
            synchronized (finished) {
                try {
                    if (!finishedFlag[0]) {
                        finished.wait(15000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A read error is checked first because the reader sets finishedFlag on failure
                // too.
                if (ioException[0] != null) {
                    throw ioException[0];
                } else if (finishedFlag[0]) {
                    return reply;
                } else {
                    try {
                        reportError("Unresponsive device");
                        socket.close();
                    } catch (IOException e2) {
                        Log.e(TAG, "close() of connect socket failed", e2);
                    }
                    return null;
                }
            }
        } catch (IOException e) {
            // I/O failures reach the caller without being declared
            throw rethrowUnchecked(e);
        }
    }

    /**
     * The generic cast lets a checked exception pass without a throws clause. The return type only
     * lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public CalibrateService(byte[] appVersion, CalibrationFragment fragment, Handler handler) {
        this.appVersion = appVersion;
        this.fragment = fragment;
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_NONE;
        this.handler = handler;
        amoled = false;
        mode = -1;
        updateUiState();
    }

    /**
     * Every state without a connected device clears mode to -1 before the UI is told of the
     * change.
     */
    private synchronized void setState(int state) {
        this.state = state;

        if (state == CalibrateService.STATE_NONE || state == CalibrateService.STATE_LISTEN
                || state == CalibrateService.STATE_CONNECTING) {
            mode = -1;
        }

        // Give the new state to the Handler so the UI Activity can update
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * The first call builds the metering thread from the accepted socket; later calls only
     * retarget it. If the streams cannot be opened, the socket is closed and state ends as LISTEN,
     * not METERING.
     */
    synchronized void startCalibration(CalibrateActivity activity, ColorMeasurer target) {
        if (connectedThread == null) {
            InputStream input = null;
            OutputStream output = null;

            // Get the BluetoothSocket input and output streams
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            if (input != null && output != null) {
                // Set by the handshake in connectToDevice.
                if (colorBalanceOnly) {
                    connectedThread = new ColorBalanceThread(this, socket, input, output, target, activity.progressBar, activity.getString(R.string.app_version_num));
                } else {
                    connectedThread = new MeteringThread(this, socket, input, output, target, activity.progressBar, activity.getString(R.string.app_version_num));
                }
                connectedThread.start();
            } else {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "close() of connect socket failed", e);
                }
                startListening();
                return;
            }
        } else {
            connectedThread.setTarget(target, activity.progressBar);
        }
        setState(CalibrateService.STATE_METERING);
    }

    synchronized void stopCalibration() {
        // Only a running calibration can be stopped; in any other state nothing changes.
        if (state != STATE_METERING) {
            return;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        setState(CalibrateService.STATE_NONE);
    }

    /**
     * Called from AcceptThread under the lock with socket set. Accepting stops first, so after a
     * false return nothing listens until startListening runs again.
     */
    synchronized boolean connectToDevice() {
        // Stop accepting further connections
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        // Get the BluetoothSocket input and output streams
        try {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            if (input != null && output != null) {
                DeviceRecord handshakeRecord = performHandshake(input, output);
                if (handshakeRecord == null) {
                    return false;
                } else if (handshakeRecord.isVersionBelow(MINIMUM_DEVICE_VERSION)) {
                    sendMessage("Please update the Calibrated Photo Viewer/Calibrated Photo Viewer Demo app on the "
                            + "device to be calibrated to the latest version.", MESSAGE_DIALOG);
                    return false;
                }
                colorBalanceOnly = handshakeRecord.calibrationType == 2;
            } else {
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
            return false;
        }

        // Send the name of the connected device back to the UI Activity
        Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, socket.getRemoteDevice().getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(STATE_CONNECTED);
        return true;
    }

    boolean isAmoled() {
        return amoled;
    }

    int getMode() {
        return mode;
    }

    public synchronized boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /**
     * Reads exactly numBytes bytes with one read() each. End of stream yields -1, stored as 0xFF
     * rather than raised as an error.
     */
    byte[] readBytes(InputStream input, int numBytes) throws IOException {
        byte firstByte = (byte) input.read();
        byte[] allBytes = new byte[numBytes];
        allBytes[0] = firstByte;
        for (int i = 1; i < numBytes; i++) {
            allBytes[i] = (byte) input.read();
        }
        return allBytes;
    }

    boolean sendAndVerify(BluetoothSocket socket, InputStream input, OutputStream output, byte[] bytes) {
        byte[] reply = writeAndAwaitReply(socket, input, output, bytes);
        // Only a single byte of 0xAA counts as success. Anything else reports an error and closes
        // the socket.
        if (reply != null && reply.length == 1 && (reply[0] & 0xff) == 0xaa) {
            return true;
        }
        reportError("Communication error");
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
        return false;
    }

    void setAmoled(boolean amoled) {
        this.amoled = amoled;
    }

    void sendMessage(String message, int messageType) {
        Message msg = handler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putString(CalibrateService.TOAST, message);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The second argument of setAmoledMenuState is false for mode 0 and 2, true for 1, and the
     * flag otherwise; the first is always false.
     */
    void updateUiState() {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        CalibrateActivity calibrateActivity = (CalibrateActivity) activity;
        switch (mode) {
            case 0:
            case 2:
                calibrateActivity.setAmoledMenuState(false, false);
                break;
            case 1:
                calibrateActivity.setAmoledMenuState(false, true);
                break;
            default:
                calibrateActivity.setAmoledMenuState(false, amoled);
        }
    }

    void reportError(String message) {
        sendMessage(message, MESSAGE_TOAST);
    }

    /**
     * Does nothing once the fragment is destroyed. Otherwise it keeps one AcceptThread, drops any
     * metering thread together with its socket, and moves to STATE_LISTEN.
     */
    public synchronized void startListening() {
        if (fragment.isDestroyed()) {
            return;
        }

        // Start the thread to listen on a BluetoothServerSocket
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }

        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        setState(STATE_LISTEN);
    }

    /**
     * Closes the socket through the metering thread when there is one, else directly, then reports
     * STATE_NONE.
     */
    public synchronized void stopAll() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        } else if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setState(STATE_NONE);
    }
}
