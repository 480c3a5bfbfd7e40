package com.elmera.colorimeter;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

/**
 * Base of the camera measurers. It keeps the calibration built from the reference captures, runs
 * the camera work on a background thread between start and stop, and turns a camera reading
 * into a reference row or a calibrated colour.
 */
abstract class ColorMeasurer {

    /**
     * Snapshot of what a measurer has learned, taken by getLatestMeasurement and handed back
     * through restoreMeasurement.
     */
    static class Measurement {
    }

    /**
     * Readings of the last capture, four slots per output: three values and a tag in slot 3.
     */
    static double[] rgbBuffer;

    /**
     * Radius of the sampled central disc as a share of the shorter half side.
     */
    static double sampleRatio = 0.1;

    protected final CalibrateActivity activity;
    protected Handler backgroundHandler;
    protected Size previewSize;
    protected boolean autoExposure;
    /**
     * The linear tone map setting: readings skip the sRGB decoding while it is set.
     */
    protected boolean linearToneMap;
    private HandlerThread backgroundThread;
    private ColorimeterCalibration calibrator;

    /**
     * The calibration keeps the patterns array itself, so each reference row measured later is
     * also written into the caller's array.
     */
    ColorMeasurer(CalibrateActivity activity, double[][] patterns) {
        this.activity = activity;
        calibrator = new ColorimeterCalibration(patterns);
    }

    public abstract boolean isManualExposureSupported();

    public abstract int getMode();

    public abstract void startCapture();

    public abstract double[] measureExposure(BluetoothSocket socket, boolean[] abort);

    public abstract RggbChannelVector getWhiteBalanceGains();

    public abstract ColorSpaceTransform getColorSpaceTransform();

    public abstract Measurement getLatestMeasurement();

    public abstract void restoreMeasurement(Measurement state);

    protected abstract double[] captureRaw(int index);

    protected abstract double[] readSensorRgb();

    protected abstract double[] readXyz();

    protected abstract double[] getBaseTransform();

    protected abstract void resetWhiteBalance();

    protected abstract void stopCamera();

    /**
     * Mode 1 reads sensor RGB, mode 2 XYZ, any other mode a raw capture; index -1 names no
     * reference slot, and slot 0 re-learns the white balance.
     */
    private double[] read(int index, int mode) {
        switch (mode) {
            case 1:
                return readSensorRgb();
            case 2:
                return readXyz();
            default:
                return captureRaw(index);
        }
    }

    /**
     * Measures reference slot index (0 white, 1 red, 2 green, 3 blue) and makes it that row of
     * the calibration. Synchronized, since the capture waits on this object's monitor.
     */
    synchronized double[] measureReference(int index, int mode) {
        double[] values = read(index, mode);
        calibrator.setRow(index, values);
        return values;
    }

    /**
     * Measures the colour on show and corrects it with the calibration matrix.
     */
    synchronized double[] measureColor(int mode) {
        double[] values = read(-1, mode);
        calibrator.applyMatrix(values);
        return values;
    }

    ColorimeterCalibration getCalibrator() {
        return calibrator;
    }

    /**
     * Drops the reference captures for the D65 white alone, and what the camera has learned.
     */
    synchronized void resetCalibration() {
        calibrator = new ColorimeterCalibration(ColorMath.whiteD65);
        resetWhiteBalance();
    }

    void setLinearToneMap(boolean linearToneMap) {
        this.linearToneMap = linearToneMap;
    }

    boolean isLinearToneMap() {
        return linearToneMap;
    }

    protected void start() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Stops the camera, then the background thread; a second call finds nothing left to stop.
     */
    void stop() {
        stopCamera();
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    void postToast(String text) {
        activity.showToast(text);
    }

    /**
     * Averages the central disc of a JPEG frame, as processYuvImage does, into out[0..2] as
     * 8-bit values tagged 1 in out[3].
     */
    void decodeAverageColor(byte[] jpeg, double[] out) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        final int w2 = bitmap.getWidth() / 2, h2 = bitmap.getHeight() / 2,
                r = (int) (Math.min(w2, h2) * 2 * sampleRatio);
        double red = 0, green = 0, blue = 0;
        int count = 0;
        for (int y = -r; y < r; y++) {
            int span = (int) (Math.sqrt(r * r - (y + 0.5) * (y + 0.5)) + .5);
            for (int x = -span; x < span; x++) {
                int pixel = bitmap.getPixel(w2 + x, h2 + y);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        if (count > 0) {
            red /= count;
            green /= count;
            blue /= count;
        }
        out[0] = red;
        out[1] = green;
        out[2] = blue;
        out[3] = 1;
    }
}
