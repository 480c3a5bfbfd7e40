/*
 * Stand-in for the phone's camera, which can't be had here: a Robolectric shadow of the legacy
 * android.hardware.Camera. There is one back camera that supports white balance lock (unless the
 * host says otherwise), and while it previews it delivers NV21 frames of the colour on show to the
 * looper that started the preview, one about every 30 ms.
 */
package com.elmera.colorimeter;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowHostCamera extends ShadowCamera {
    private static final long FRAME_MILLIS = 30;
    private static final Object frames = new Object();
    private static long framesDelivered;
    private static volatile boolean present = true;
    private static volatile boolean whiteBalanceLockSupported = true;
    private static volatile int colour = 0xFFFFFF;

    private Thread frameThread;

    /** Whether the phone has a camera at all; read when the app next opens one. */
    public static void setPresent(boolean hasCamera) {
        present = hasCamera;
    }

    public static void setWhiteBalanceLockSupported(boolean supported) {
        whiteBalanceLockSupported = supported;
    }

    /**
     * Puts a colour in front of the camera and waits, a second at most, until two frames of it
     * have been delivered.
     */
    public static void showColour(int red, int green, int blue) {
        colour = red << 16 | green << 8 | blue;
        synchronized (frames) {
            long wanted = framesDelivered + 2;
            long end = System.currentTimeMillis() + 1000;
            try {
                for (long left = 1000; framesDelivered < wanted && left > 0; left = end - System.currentTimeMillis()) {
                    frames.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A new phone: a camera with white balance lock, white on show. */
    static void reset() {
        present = true;
        whiteBalanceLockSupported = true;
        colour = 0xFFFFFF;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return present ? 1 : 0;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("auto-whitebalance-lock-supported", String.valueOf(whiteBalanceLockSupported));
        return parameters;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        final Camera.Size size = getParameters().getPreviewSize();
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                deliverFrame(size.width, size.height);
                            }
                        });
                        Thread.sleep(FRAME_MILLIS);
                    }
                } catch (InterruptedException e) {
                    // preview stopped
                }
            }
        }, "camera frames");
        frameThread.setDaemon(true);
        frameThread.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    private void deliverFrame(int width, int height) {
        if (!isPreviewing()) {
            return;
        }
        invokePreviewCallback(nv21(width, height, colour));
        synchronized (frames) {
            framesDelivered++;
            frames.notifyAll();
        }
    }

    /** A frame of one colour: the JFIF full-range YCbCr of its sRGB values, laid out as NV21. */
    private static byte[] nv21(int width, int height, int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, clamp(0.299 * r + 0.587 * g + 0.114 * b));
        byte v = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
        byte u = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
        for (int i = width * height; i < data.length; i += 2) {
            data[i] = v;
            data[i + 1] = u;
        }
        return data;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
