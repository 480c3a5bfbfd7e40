package com.elmera.colorimeter;

import android.bluetooth.BluetoothSocket;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Full calibration: each reading also carries the exposure search's two readings and the
 * exposure time it settled on. The protocol is CalibrationThread2's.
 */
class MeteringThread extends CalibrationThread2 {
    private boolean capturing;

    public MeteringThread(CalibrateService service, BluetoothSocket socket, InputStream input,
                          OutputStream output, ColorMeasurer calibrationData, ProgressBar progressBar,
                          String appVersion) {
        super(service, socket, input, output, calibrationData, progressBar, appVersion);
    }

    /**
     * The body of a reading reply: the two readings of readBluetooth, the exposure time in ns,
     * then X, Y, Z.
     */
    @Override
    protected void writeReading(byte[] reply) {
        if (!capturing) {
            calibrationData.startCapture();
            capturing = true;
        }
        double[] exposure = calibrationData.readBluetooth(socket, abort);
        long exposureTime = calibrationData instanceof CameraMeasurer
                ? ((CameraMeasurer) calibrationData).exposureTime : 0L;
        Matrix3.writeDouble(exposure[0], reply, 1);
        Matrix3.writeDouble(exposure[1], reply, 9);
        Matrix3.writeLong(exposureTime, reply, 17);
        writeColor(reply, 25);
    }
}
