/*
 * Holds the socket, its streams, the camera target and the progress bar that a calibration thread
 * works with, all passed in by CalibrateService.startCalibration.
 */
package com.elmera.colorimeter;

import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for the threads that run calibration over an accepted socket; subclasses implement
 * cancel().
 */
abstract class CalibrationThread extends Thread {
    protected final CalibrateService service;
    protected final BluetoothSocket socket;
    protected final InputStream input;
    protected final OutputStream output;
    protected ColorMeasurer camera;
    protected ProgressBar progressBar;

    public CalibrationThread(CalibrateService service, BluetoothSocket socket, InputStream input,
                             OutputStream output, ColorMeasurer camera, ProgressBar progressBar) {
        this.service = service;
        this.socket = socket;
        this.input = input;
        this.output = output;
        this.camera = camera;
        this.progressBar = progressBar;
    }

    /**
     * startCalibration calls this when a thread is already running, so the new target and progress
     * bar replace the old ones without a new socket or thread.
     */
    public void setTarget(ColorMeasurer target, ProgressBar progressBar) {
        this.progressBar = progressBar;
        camera = target;
    }

    public abstract void cancel();

    /**
     * CalibrateService calls this from startListening and stopAll, while stopCalibration uses
     * cancel instead.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("Calibrating", "close() of connect socket failed", e);
        }
    }
}
