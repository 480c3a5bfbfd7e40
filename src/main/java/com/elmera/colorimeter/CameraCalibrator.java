package com.elmera.colorimeter;

import android.bluetooth.BluetoothSocket;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;
import android.util.Size;

import java.io.IOException;

/**
 * Colour measurer on the legacy android.hardware.Camera, used when Camera2 cannot be. It averages
 * the central disc of NV21 preview frames. Without manual exposure it learns no gains or
 * transform, and a full calibration measures nothing.
 */
@SuppressWarnings("deprecation")
class CameraCalibrator extends ColorMeasurer implements Camera.PreviewCallback {

    private static final String TAG = "CameraCalibrator";

    /**
     * Frames the auto white balance gets to settle before it is locked again.
     */
    private static final int SETTLE_FRAMES = 5;

    private Camera camera;
    private SurfaceTexture previewTexture;
    /**
     * The newest preview frame, or null while a reading waits for the next one.
     */
    private byte[] frame;

    CameraCalibrator(CalibrateActivity activity, double[][] patterns) {
        super(activity, patterns);
    }

    /**
     * Opens the first back-facing camera on the background thread, so its preview frames arrive
     * there.
     */
    @Override
    protected void start() {
        super.start();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        });
    }

    private synchronized void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                continue;
            }
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isAutoWhiteBalanceLockSupported()) {
                closeCamera();
                activity.showNoSuitableCamera();
                return;
            }
            Camera.Size size = parameters.getPreviewSize();
            previewSize = new Size(size.width, size.height);
            // The preview goes to a texture of its own, since the layout shows none.
            previewTexture = new SurfaceTexture(0);
            try {
                camera.setPreviewTexture(previewTexture);
            } catch (IOException e) {
                Log.e(TAG, "preview texture not set", e);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
            return;
        }
        activity.showCameraNotFound();
    }

    private synchronized void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    @Override
    protected void stopCamera() {
        if (backgroundHandler != null) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera cam) {
        frame = data;
        notifyAll();
    }

    /**
     * Waits for the next preview frame; the caller holds this object's monitor.
     */
    private byte[] nextFrame() {
        frame = null;
        while (frame == null) {
            try {
                wait();
            } catch (InterruptedException x) {
                x.printStackTrace();
            }
        }
        return frame;
    }

    /**
     * Averages the central disc of an NV21 frame as 8-bit RGB. One V, U pair covers a 2x2 luma
     * block, so the disc is walked over chroma samples, four luma values each, as
     * processYuvImage does.
     */
    private double[] averageDisc(byte[] nv21) {
        final int w = previewSize.getWidth(), h = previewSize.getHeight(),
                hw2 = w / 4, hh2 = h / 4,
                r = (int) (Math.min(w / 2, h / 2) * sampleRatio);
        final double r2 = r * r;
        int[] rgb = new int[3];
        double[] sums = new double[3];
        int count = 0;
        for (int y = -r; y < r; y++) {
            int span = (int) (Math.sqrt(r2 - (y + 0.5) * (y + 0.5)) + .5);
            int p0 = (hh2 + y) * 2 * w + (hw2 - span) * 2;
            int p = w * h + (hh2 + y) * w + (hw2 - span) * 2;
            for (int x = -span; x < span; x++) {
                int cr = nv21[p] & 0xFF, cb = nv21[p + 1] & 0xFF;
                for (int luma : new int[]{p0, p0 + 1, p0 + w, p0 + w + 1}) {
                    ColorMath.yCbCrToRgb(nv21[luma] & 0xFF, cb, cr, rgb);
                    sums[0] += rgb[0];
                    sums[1] += rgb[1];
                    sums[2] += rgb[2];
                }
                p += 2;
                p0 += 2;
                count += 4;
            }
        }
        if (count > 0) {
            sums[0] /= count;
            sums[1] /= count;
            sums[2] /= count;
        }
        return sums;
    }

    /**
     * Decodes the 8-bit averages to linear light, or keeps them linear under the linear tone
     * map, and converts them to XYZ.
     */
    private double[] toXyz(double[] rgb) {
        ScalarMapper curve = linearToneMap ? new IdentityCurve() : new GammaDecodeCurve();
        double[] xyz = {curve.map(rgb[0] / 255), curve.map(rgb[1] / 255), curve.map(rgb[2] / 255)};
        ColorMath.applyRgbToXyz(xyz);
        return xyz;
    }

    private void lockWhiteBalance(boolean lock) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setAutoWhiteBalanceLock(lock);
            camera.setParameters(parameters);
        }
    }

    @Override
    protected double[] readSensorRgb() {
        return averageDisc(nextFrame());
    }

    @Override
    protected double[] readXyz() {
        return toXyz(averageDisc(nextFrame()));
    }

    /**
     * Gives X, Y, Z, then the 8-bit r, g, b. Capture 0 lets the white balance adapt to the patch
     * on show and locks it there.
     */
    @Override
    protected double[] captureRaw(int index) {
        if (index == 0) {
            lockWhiteBalance(false);
            for (int i = 0; i < SETTLE_FRAMES; i++) {
                nextFrame();
            }
            lockWhiteBalance(true);
        }
        double[] rgb = averageDisc(nextFrame());
        double[] xyz = toXyz(rgb);
        return new double[]{xyz[0], xyz[1], xyz[2], rgb[0], rgb[1], rgb[2]};
    }

    @Override
    protected void resetWhiteBalance() {
        lockWhiteBalance(false);
    }

    @Override
    public boolean isManualExposureSupported() {
        return false;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public void startCapture() {
    }

    @Override
    public double[] measureExposure(BluetoothSocket socket, boolean[] abort) {
        return new double[2];
    }

    @Override
    public RggbChannelVector getWhiteBalanceGains() {
        return null;
    }

    @Override
    public ColorSpaceTransform getColorSpaceTransform() {
        return null;
    }

    @Override
    protected double[] getBaseTransform() {
        return null;
    }

    @Override
    public Measurement getLatestMeasurement() {
        return new Measurement();
    }

    @Override
    public void restoreMeasurement(Measurement state) {
    }
}
