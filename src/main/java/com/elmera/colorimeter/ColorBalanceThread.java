package com.elmera.colorimeter;

import android.bluetooth.BluetoothSocket;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Colour balance calibration, for a device whose handshake calibration type is 2: each reading
 * request is answered with the calibrated X, Y and Z of the patch on show. Its run loop is the
 * whole protocol; MeteringThread changes only what a reading holds.
 */
class ColorBalanceThread extends CalibrationThread {
    // Packets are a type byte and a 64-byte body; numbers are big-endian, text ASCII.
    static final int PACKET_SIZE = 65;
    static final int START = 0xF1;
    static final int MEASURE = 0xF2;
    static final int DONE = 0xF3;
    static final int FILE_EXISTS = 0xF4;
    static final int INCOMPATIBLE = 0xF5;

    private final String appVersion;
    /**
     * Set by cancel(); a reading in progress sees it through measureExposure.
     */
    protected final boolean[] abort = new boolean[1];

    public ColorBalanceThread(CalibrateService service, BluetoothSocket socket, InputStream input,
                              OutputStream output, ColorMeasurer camera, ProgressBar progressBar,
                              String appVersion) {
        super(service, socket, input, output, camera, progressBar);
        this.appVersion = appVersion;
    }

    /**
     * Sends the start packet, then serves the device's requests until one ends the session. A lost
     * link makes the service listen again, unless the calibration was cancelled.
     */
    @Override
    public void run() {
        setName(getClass().getSimpleName());
        try {
            if (!service.sendAndVerify(socket, input, output, packet(START, appVersion))) {
                return;
            }
            while (true) {
                byte[] request = service.readBytes(input, PACKET_SIZE);
                switch (request[0] & 0xff) {
                    case MEASURE:
                        ByteBuffer body = ByteBuffer.wrap(request, 1, 8);
                        int patch = body.getInt();
                        int count = body.getInt();
                        byte[] reply = new byte[PACKET_SIZE];
                        reply[0] = (byte) MEASURE;
                        writeReading(reply);
                        if (abort[0] || !service.sendAndVerify(socket, input, output, reply)) {
                            return;
                        }
                        progressBar.setProgress((patch + 1) * 100 / count);
                        break;
                    case DONE:
                        service.sendMessage("Calibration complete", CalibrateService.MESSAGE_TOAST);
                        service.startListening();
                        return;
                    case FILE_EXISTS:
                        service.sendMessage(text(request), CalibrateService.MESSAGE_FILE_EXISTS);
                        return;
                    case INCOMPATIBLE:
                        service.sendMessage(text(request), CalibrateService.MESSAGE_INCOMPATIBLE);
                        return;
                    default:
                        throw new IOException("Unknown request " + (request[0] & 0xff));
                }
            }
        } catch (IOException e) {
            if (!abort[0]) {
                service.reportError("Connection lost");
                service.startListening();
            }
        }
    }

    /**
     * The body of a reading reply: X, Y, Z.
     */
    protected void writeReading(byte[] reply) {
        writeColor(reply, 1);
    }

    /**
     * Writes the calibrated X, Y and Z of the patch on show from offset on.
     */
    protected void writeColor(byte[] reply, int offset) {
        double[] xyz = camera.measureColor(service.getMode());
        Matrix3.writeDouble(xyz[0], reply, offset);
        Matrix3.writeDouble(xyz[1], reply, offset + 8);
        Matrix3.writeDouble(xyz[2], reply, offset + 16);
    }

    /**
     * A packet of the given type whose body is the text, zero-filled.
     */
    static byte[] packet(int type, String text) {
        byte[] packet = new byte[PACKET_SIZE];
        packet[0] = (byte) type;
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, packet, 1, Math.min(bytes.length, PACKET_SIZE - 1));
        return packet;
    }

    /**
     * The text of a packet's body, up to its first zero byte.
     */
    static String text(byte[] packet) {
        int end = 1;
        while (end < packet.length && packet[end] != 0) {
            end++;
        }
        return new String(packet, 1, end - 1, StandardCharsets.US_ASCII);
    }

    /**
     * Cancels: the reading in progress is abandoned and the link closed, and the thread ends
     * quietly.
     */
    @Override
    public void cancel() {
        abort[0] = true;
        close();
    }
}
