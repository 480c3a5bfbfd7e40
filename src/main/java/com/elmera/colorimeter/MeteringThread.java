package com.elmera.colorimeter;

import android.bluetooth.BluetoothSocket;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Full calibration: each reading also carries the exposure search's two readings and the
 * exposure time it settled on. The protocol is ColorBalanceThread's.
 */
class MeteringThread extends ColorBalanceThread {
    private boolean capturing;

    public MeteringThread(CalibrateService service, BluetoothSocket socket, InputStream input,
                          OutputStream output, ColorMeasurer camera, ProgressBar progressBar,
                          String appVersion) {
        super(service, socket, input, output, camera, progressBar, appVersion);
    }

    /**
     * The body of a reading reply: the two readings of measureExposure, the exposure time in ns,
     * then X, Y, Z.
     */
    @Override
    protected void writeReading(byte[] reply) {
        if (!capturing) {
            camera.startCapture();
            capturing = true;
        }
        double[] exposure = camera.measureExposure(socket, abort);
        long exposureTime = camera instanceof CameraMeasurer
                ? ((CameraMeasurer) camera).exposureTime : 0L;
        Matrix3.writeDouble(exposure[0], reply, 1);
        Matrix3.writeDouble(exposure[1], reply, 9);
        Matrix3.writeLong(exposureTime, reply, 17);
        writeColor(reply, 25);
    }
}
