/*
 * Stand-in for the device to be calibrated (the viewer app on a second phone), which can't be had
 * here; written from the protocol the app speaks. It connects with its record, prints the app's
 * handshake reply, and on the app's start packet shows its patches one by one, asking for a
 * reading of each, printing and acking it; then it says done. Told so, it answers the start
 * packet with file exists or incompatible and a text instead, or holds before a patch until the
 * host lets it go on.
 */
package com.elmera.colorimeter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StandInDevice extends Thread {
    /** The patches it shows: white, red, green, blue, then three greys. */
    static final int[][] PATCHES = {
            {255, 255, 255}, {255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {192, 192, 192}, {128, 128, 128}, {64, 64, 64}};
    private static final int ACK = 0xAA;

    final BluetoothDevice remote;
    private final DeviceRecord record;
    private final PrintStream out;
    /** 0xF4 (file exists) or 0xF5 (incompatible) to answer the start packet with, else 0. */
    private final int ending;
    private final String endingText;
    private int holdBefore;
    private BluetoothSocket socket;
    volatile boolean busy = true;
    volatile DeviceRecord appRecord;
    final List<double[]> readings = Collections.synchronizedList(new ArrayList<double[]>());

    /**
     * version is dotted, as 2.1.0.0.0; holdBefore is the number of patches it measures before it
     * waits for proceed(), or -1.
     */
    public StandInDevice(String version, String label, int calibrationType, int mode, int ending,
                         String endingText, int holdBefore, PrintStream out) {
        record = new DeviceRecord(Matrix3.parseDotted(version), label, (byte) calibrationType, (byte) mode,
                (byte) 0);
        this.ending = ending;
        this.endingText = endingText;
        this.holdBefore = holdBefore;
        this.out = out;
        remote = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(remote)).setName(label);
        setName("StandInDevice");
        setDaemon(true);
    }

    /** Connects to the server socket the app listens on; false when it listens on none. */
    public boolean connect() {
        socket = ShadowRadioAdapter.connect(remote);
        if (socket == null) {
            busy = false;
            out.println("device: nothing is listening");
            return false;
        }
        start();
        return true;
    }

    /** Lets a held device go on with its patches. */
    public synchronized void proceed() {
        holdBefore = -1;
        notifyAll();
    }

    /** The radio link to the app drops. */
    public void drop() throws IOException {
        if (socket != null) {
            ((ShadowRadioSocket) Shadow.extract(socket)).dropLink();
        }
    }

    private synchronized void holdIfTold(int patch) throws InterruptedException {
        if (patch == holdBefore) {
            out.println("device: holding before patch " + (patch + 1));
            busy = false;
            while (holdBefore == patch) {
                wait();
            }
            busy = true;
        }
    }

    @Override
    public void run() {
        ShadowRadioSocket link = Shadow.extract(socket);
        try (DataInputStream in = new DataInputStream(link.deviceInput());
             OutputStream to = link.deviceOutput()) {
            byte[] hello = new byte[ColorBalanceThread.PACKET_SIZE];
            hello[0] = (byte) 0xF0;
            System.arraycopy(record.toBytes(), 0, hello, 1, 64);
            to.write(hello);
            byte[] reply = new byte[ColorBalanceThread.PACKET_SIZE];
            in.readFully(reply);
            appRecord = DeviceRecord.fromBytes(reply, 1);
            out.printf("device: app %d.%d.%d.%d on %s answered calibration type %d, mode %d, camera mode %d%n",
                    appRecord.version[0], appRecord.version[1], appRecord.version[2], appRecord.version[3],
                    appRecord.label, appRecord.calibrationType, appRecord.mode, appRecord.cameraMode);
            busy = false;
            byte[] request = new byte[ColorBalanceThread.PACKET_SIZE];
            in.readFully(request);
            busy = true;
            if ((request[0] & 0xff) != ColorBalanceThread.START) {
                out.printf("device: unexpected packet %02X%n", request[0] & 0xff);
                return;
            }
            out.println("device: calibration started by app " + ColorBalanceThread.text(request));
            to.write(ACK);
            if (ending != 0) {
                to.write(ColorBalanceThread.packet(ending, endingText));
                out.printf("device: answered %02X %s%n", ending, endingText);
                return;
            }
            boolean full = appRecord.calibrationType != 2;
            for (int patch = 0; patch < PATCHES.length; patch++) {
                holdIfTold(patch);
                int[] rgb = PATCHES[patch];
                ShadowHostCamera.showColour(rgb[0], rgb[1], rgb[2]);
                byte[] measure = new byte[ColorBalanceThread.PACKET_SIZE];
                measure[0] = (byte) ColorBalanceThread.MEASURE;
                ByteBuffer.wrap(measure, 1, 8).putInt(patch).putInt(PATCHES.length);
                to.write(measure);
                in.readFully(reply);
                ByteBuffer body = ByteBuffer.wrap(reply, 1, 64);
                double[] reading = full
                        ? new double[]{body.getDouble(), body.getDouble(), body.getLong(), body.getDouble(), body.getDouble(), body.getDouble()}
                        : new double[]{body.getDouble(), body.getDouble(), body.getDouble()};
                readings.add(reading);
                StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "device: patch %d/%d (%d %d %d):",
                        patch + 1, PATCHES.length, rgb[0], rgb[1], rgb[2]));
                for (double value : reading) {
                    line.append(String.format(Locale.ROOT, " %.4f", value));
                }
                out.println(line);
                to.write(ACK);
            }
            to.write(ColorBalanceThread.packet(ColorBalanceThread.DONE, ""));
            out.println("device: done");
        } catch (IOException e) {
            out.println("device: link closed");
        } catch (InterruptedException e) {
            out.println("device: stopped");
        } finally {
            busy = false;
        }
    }
}
