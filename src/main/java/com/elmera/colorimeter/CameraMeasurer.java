/*
 * Measures colour with the Android camera2 API. initCharacteristics picks the first camera that
 * does not face the front and passes its checks, and records what it supports; configureReaders
 * and openCamera2 then open it with one ImageReader per output format (raw formats or a single YUV
 * stream) plus a preview surface. The preview's capture results drive a small state machine in
 * captureState, which leads to a still capture. Each reader's image is averaged over a central
 * disc into four slots of ColorMeasurer.rgbBuffer (three values plus a kind tag). captureFrames
 * blocks on this object's monitor until frameCount shows every image and the still result have
 * arrived, and the exposure search and measurement methods build on that call.
 */
package com.elmera.colorimeter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.camera2.params.TonemapCurve;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses choose the raw output formats (getRawFormats) and handle setAlternativeRaw;
 * everything else about opening the camera, capturing and reducing images to a colour lives here.
 */
@TargetApi(21)
abstract class CameraMeasurer extends ColorMeasurer {

    /**
     * One task per image delivered by a reader, posted to backgroundHandler by the listener set in
     * configureReaders. It reduces the image to a colour in rgbBuffer slots 4*index to 4*index+3,
     * so each reader writes only its own four entries.
     */
    private class ImageProcessor implements Runnable {

        /**
         * Owned by this task and closed in run's finally block, whichever branch ran.
         */
        private final Image image;
        /**
         * Position of the reader in imageReaders; it selects both the format in outputFormats and
         * the slot in rgbBuffer.
         */
        private final int index;

        public ImageProcessor(Image imageIn, int indexIn) {
            image = imageIn;
            index = indexIn;
        }

        @Override
        public void run() {
            try {
                // outputFormats is parallel to imageReaders, so the reader's own format picks the
                // decoder.
                switch (outputFormats[index]) {
                    case ImageFormat.RAW_SENSOR:
                        processRawImage(image, mode, ColorMeasurer.rgbBuffer, 4 * index);
                        break;
                    case ImageFormat.YUV_420_888:
                        processYuvImage(image, mode, ColorMeasurer.rgbBuffer, 4 * index);
                        break;
                    default:
                        // Other formats are read as one byte plane; the whole array goes to
                        // decodeAverageColor together with the whole rgbBuffer, not a slot offset.
                        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                        ((Buffer) byteBuffer).rewind();
                        // After the rewind, remaining() is the plane's full length, so the array
                        // holds every byte of plane 0.
                        byte[] bytes = new byte[byteBuffer.remaining()];
                        byteBuffer.get(bytes);
                        decodeAverageColor(bytes, ColorMeasurer.rgbBuffer);
                }

                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                }

                // Each processed image adds one of the imageReaders.length + 1 counts that
                // captureFrames waits for; the still's capture result adds the last one. With two
                // readers, the wake-up happens at the third count, whichever of the three arrives
                // last.
                if (frameCount.incrementAndGet() >= imageReaders.length + 1) {
                    synchronized (CameraMeasurer.this) {
                        CameraMeasurer.this.notifyAll();
                    }
                }
            } finally {
                // The readers are created with a maximum of 2 images, so an image that is never
                // closed would soon stop acquireNextImage from delivering more.
                image.close();
            }
        }
    }

    /**
     * Snapshot of the four white-balance references; getLatestMeasurement fills it and
     * restoreMeasurement copies it back field for field.
     */
    class SavedState extends Measurement {
        public ColorSpaceTransform transformMatrix;
        public RggbChannelVector gains;
        public ColorSpaceTransform correctionTransform;
        public RggbChannelVector correctionGains;
    }

    /**
     * Orders sizes by pixel count. For example, 4000x3000 (12,000,000) compares greater than
     * 1920x1080 (2,073,600). chooseSize takes the minimum of the sizes that qualify, and
     * configureReaders takes the maximum per format.
     */
    protected static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "CameraFragment";

    /**
     * Installed by start only when the TextureView has no surface yet; it opens the camera once
     * the surface exists and keeps the preview transform current.
     */
    protected final TextureView.SurfaceTextureListener textureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture,
                                              int width, int height) {
            // The view's size decides which preview size chooseSize picks inside configureReaders.
            openCamera2(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                                int width, int height) {
            // computePreviewMatrix returns null while previewSize is still unset, and the view's
            // transform is then left as it is.
            if (textureView != null) {
                Matrix transform = computePreviewMatrix(width, height);
                if (transform != null)
                    textureView.setTransform(transform);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself; nothing here
            // keeps using it afterwards.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    };

    /**
     * The callback that first ends opening (state 1) or closing (state 3) releases cameraLock,
     * which openCamera2 or stopCamera took, so a device closed after a disconnect or error does not
     * release it twice. cameraState is 1 while opening, 2 after open, disconnect or error, 3 while
     * closing, and 0 once closed.
     */
    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        @Override
        public void onClosed(CameraDevice camera) {
            // Only a close that stopCamera started (state 3) holds the permit. A close after a
            // disconnect or an error finds state 2, and that callback has already released it.
            if (cameraState == 3) {
                cameraLock.release();
            }
            cameraState = 0;
        }

        @Override
        public void onDisconnected(CameraDevice cDevice) {
            // If the device drops out while still opening, the permit taken by openCamera2 is
            // still held and must be released here.
            if (cameraState != 2) {
                cameraLock.release();
            }
            cameraState = 2;
            cDevice.close();
            // Clearing the reference makes stopCamera skip closing the device again and makes a
            // pending onConfigured return without using it.
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cDevice, int error) {
            if (cameraState != 2) {
                cameraLock.release();
            }
            cameraState = 2;
            cDevice.close();
            cameraDevice = null;
            if (activity != null) {
                // An unrecoverable device error ends the hosting activity.
                activity.finish();
            }
        }

        @Override
        public void onOpened(CameraDevice device) {
            // State 2 is set before the permit is released, so the next openCamera2 to get the
            // lock sees an open device and does not open a second one.
            cameraState = 2;
            cameraLock.release();
            // createSession reads cameraDevice, so it must be assigned first.
            cameraDevice = device;
            createSession();
        }

    };

    /**
     * Attached to every repeating preview request. It records the lens-shading map and advances
     * captureState towards a still capture.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        // Moves captureState forward from preview results. 3 locks AWB on the preview when it is
        // not yet locked and moves to 2. 2 waits for AWB_STATE_LOCKED and moves to 4. 4 waits for
        // AE, below, then moves to 6 and asks for a still. All other states ignore results.
        private void process(CaptureResult result) {
            switch (captureState) {
                case 2:
                    if (result.get(CaptureResult.CONTROL_AWB_STATE) != CaptureResult.CONTROL_AWB_STATE_LOCKED)
                        return;
                    captureState = 4;
                    break;
                case 3:
                    if (result.get(CaptureResult.CONTROL_AWB_STATE) != CaptureResult.CONTROL_AWB_STATE_LOCKED) {
                        try {
                            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                            captureState = 2;
                            captureSession.setRepeatingRequest(captureRequest = previewBuilder.build(), captureCallback, backgroundHandler);
                        } catch (CameraAccessException x) {
                            x.printStackTrace();
                        }
                    }
                    // State 3 always returns here, so the AE check below runs only from states 2
                    // (after AWB locks) and 4.
                    return;
                case 4:
                    break;
                default:
                    return;
            }
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // With manual exposure (autoExposure false) AE convergence is not awaited, and neither
            // is it when the device reports no AE state.
            if (!autoExposure || aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                // Moving to 6 first means later preview results fall into the default case and are
                // ignored while requestStillCapture stops the preview.
                captureState = 6;
                requestStillCapture();
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
            // Partial results also drive the state machine, so a transition can happen before the
            // full result for that frame arrives.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            // The last map seen is kept for processRawImage; it is null when the device does not
            // report the map.
            lensShadingMap = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            process(result);
        }

    };

    /**
     * A single permit held from the start of openCamera2 or stopCamera until the device callback
     * that ends the open or close, so open and close never overlap.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Reset by captureFrames and counted up by ImageProcessor and the still callback.
     */
    protected AtomicInteger frameCount = new AtomicInteger();

    /**
     * Four black levels in the order of SENSOR_BLACK_LEVEL_PATTERN, filled in initCharacteristics
     * and picked per colour position in processRawImage.
     */
    private int[] blackLevels;
    /**
     * Raw sample value at which processRawImage treats a pixel as saturated in mode 0.
     */
    protected int whiteLevel;
    /**
     * Bit n is set when AWB mode n is listed by the camera.
     */
    private int awbModes;
    private LensShadingMap lensShadingMap;
    /**
     * colorTransform and colorGains are what the next still applies when auto white balance is
     * off. appliedTransform and appliedGains are what getColorSpaceTransform and
     * getWhiteBalanceGains report.
     */
    protected ColorSpaceTransform colorTransform, appliedTransform;
    private ColorSpaceTransform colorTransform1, colorTransform2,
            calibrationTransform1, calibrationTransform2;
    /**
     * Neutral colour point from the latest still or state-5 capture result; processRawImage copies
     * it into neutralPoint when it changes.
     */
    protected Rational[] neutralColorPoint;
    private Integer illuminant1;
    private Byte illuminant2;
    protected RggbChannelVector colorGains, appliedGains;
    protected String cameraId;
    protected boolean rawMode, rawSupported;
    private boolean manualExposureSupported, lensShadingSupported, hotPixelMapSupported,
            edgeSupported, aePrecapture, lockAwb, oisSupported, presetCurveSupported, gammaSupported;
    protected Range<Long> exposureRange;
    protected TextureView textureView;
    private ColorSpaceTransform forwardMatrix1;
    /**
     * 0 asks the image processors for peak values (exposure search), 1 for gamma-encoded RGB
     * averages, 2 for linear or XYZ values.
     */
    protected int mode;
    /**
     * Fields holding -1 mean that setting is never put into a request; initCharacteristics fills
     * them.
     */
    private int colorFilter, activeWidth, activeHeight, sceneMode, shadingMode,
            antibandingMode, faceDetectMode, hotPixelMode, distortionMode, maxCurvePoints;
    private float aperture, focalLength;

    protected long exposureTime;
    /**
     * Device state as described on deviceCallback.
     */
    protected int cameraState = 0;
    /**
     * Capture state: 1 is idle preview, 2 to 4 wait for AWB and AE, 5 takes one extra preview
     * frame, 6 means a still has been requested, and 7 means the still has been sent.
     */
    protected int captureState = 1;
    /**
     * The last preview request built; captureFrames and state 5 send it again.
     */
    private CaptureRequest captureRequest;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader[] imageReaders;
    private CaptureRequest.Builder previewBuilder, stillBuilder;
    /**
     * Last neutral point processRawImage copied in, compared against each new result so the colour
     * matrix is recomputed only on change.
     */
    protected double[] neutralPoint = new double[3];
    /**
     * Image formats of the readers, index for index.
     */
    private int[] outputFormats;
    /**
     * TEMPLATE_MANUAL when the camera lists the manual-sensor capability, otherwise
     * TEMPLATE_STILL_CAPTURE.
     */
    private int requestTemplate;
    /**
     * Inverse of the tone curve applyToneSettings asks the camera for; processYuvImage uses it to
     * get linear values back.
     */
    private ScalarMapper toneCurve;

    /**
     * The given gains and transform serve both as the values to apply and as the ones reported. An
     * exposureTime of 0 makes the first still use auto exposure.
     */
    public CameraMeasurer(CalibrateActivity activityIn, double[][] patterns,
                          RggbChannelVector colorGainsIn, ColorSpaceTransform colorTransformIn,
                          boolean rawModeIn) {
        super(activityIn, patterns);
        rawMode = rawModeIn;
        colorGains = colorGainsIn;
        appliedGains = colorGainsIn;
        colorTransform = colorTransformIn;
        appliedTransform = colorTransformIn;
        textureView = activityIn.findViewById(R.id.texture2);
        exposureTime = 0L;
    }

    /**
     * Returns A times B as nine doubles in row-major order. The local names are column then row,
     * matching ColorSpaceTransform.getElement(column, row), so a10 is row 0, column 1.
     */
    private static double[] multiplyTransforms(ColorSpaceTransform a, ColorSpaceTransform b) {
        final double a00 = a.getElement(0, 0).doubleValue();
        final double a10 = a.getElement(1, 0).doubleValue();
        final double a20 = a.getElement(2, 0).doubleValue();
        final double a01 = a.getElement(0, 1).doubleValue();
        final double a11 = a.getElement(1, 1).doubleValue();
        final double a21 = a.getElement(2, 1).doubleValue();
        final double a02 = a.getElement(0, 2).doubleValue();
        final double a12 = a.getElement(1, 2).doubleValue();
        final double a22 = a.getElement(2, 2).doubleValue();

        final double b00 = b.getElement(0, 0).doubleValue();
        final double b10 = b.getElement(1, 0).doubleValue();
        final double b20 = b.getElement(2, 0).doubleValue();
        final double b01 = b.getElement(0, 1).doubleValue();
        final double b11 = b.getElement(1, 1).doubleValue();
        final double b21 = b.getElement(2, 1).doubleValue();
        final double b02 = b.getElement(0, 2).doubleValue();
        final double b12 = b.getElement(1, 2).doubleValue();
        final double b22 = b.getElement(2, 2).doubleValue();

        return new double[]{
                a00 * b00 + a10 * b01 + a20 * b02,
                a00 * b10 + a10 * b11 + a20 * b12,
                a00 * b20 + a10 * b21 + a20 * b22,
                a01 * b00 + a11 * b01 + a21 * b02,
                a01 * b10 + a11 * b11 + a21 * b12,
                a01 * b20 + a11 * b21 + a21 * b22,
                b00 * a02 + b01 * a12 + b02 * a22,
                b10 * a02 + b11 * a12 + b12 * a22,
                a02 * b20 + a12 * b21 + a22 * b22
        };
    }

    /**
     * Same row-major layout as multiplyTransforms: entries 0 to 2 are row 0.
     */
    private static double[] toDoubleArray(ColorSpaceTransform cst) {
        return new double[]{
                cst.getElement(0, 0).doubleValue(),
                cst.getElement(1, 0).doubleValue(),
                cst.getElement(2, 0).doubleValue(),
                cst.getElement(0, 1).doubleValue(),
                cst.getElement(1, 1).doubleValue(),
                cst.getElement(2, 1).doubleValue(),
                cst.getElement(0, 2).doubleValue(),
                cst.getElement(1, 2).doubleValue(),
                cst.getElement(2, 2).doubleValue()
        };
    }

    /**
     * Keeps sizes whose height/width is within 0.01 of aspectRatio and that are at least width by
     * height, then returns the smallest by area. For aspect 0.75 and a 1000x700 request, 1920x1440
     * and 1280x960 qualify and 1280x960 is chosen. If nothing qualifies, it logs and falls back to
     * the first choice.
     */
    protected static Size chooseSize(Size[] choices, int width, int height, double aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (Math.abs(option.getHeight() / (double) option.getWidth() - aspectRatio) < 0.01
                    && option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        }
        Log.e(TAG, "Couldn't find any suitable preview size");
        return choices[0];
    }

    /**
     * Settings for the preview request. Each optional key is set only when initCharacteristics
     * found the wanted mode, and the fixed keys switch off flash, autofocus, effects,
     * stabilisation and processing that would alter colour.
     */
    private void applyCommonSettings(CaptureRequest.Builder builder) {
        if (rawSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A boost of 100 means no extra sensitivity boost after raw capture.
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
        }

        if (sceneMode >= 0)
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);

        // shadingMode is 0, which is SHADING_MODE_OFF, unless a FAST or HIGH_QUALITY mode was
        // found.
        if (shadingMode != CaptureRequest.SHADING_MODE_OFF)
            builder.set(CaptureRequest.SHADING_MODE, shadingMode);

        if (edgeSupported)
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);

        if (aePrecapture)
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

        if (hotPixelMode >= 0)
            builder.set(CaptureRequest.HOT_PIXEL_MODE, hotPixelMode);

        if (antibandingMode >= 0)
            builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antibandingMode);

        if (faceDetectMode >= 0)
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);

        if (hotPixelMapSupported)
            builder.set(CaptureRequest.STATISTICS_HOT_PIXEL_MAP_MODE, false);

        if (lensShadingSupported)
            builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

        if (oisSupported)
            builder.set(CaptureRequest.STATISTICS_OIS_DATA_MODE, CaptureRequest.STATISTICS_OIS_DATA_MODE_OFF);

        if (distortionMode >= 0)
            builder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, distortionMode);

        if (aperture >= 0f)
            builder.set(CaptureRequest.LENS_APERTURE, aperture);

        if (focalLength >= 0f)
            builder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLength);

        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        // A focus distance of 0 diopters is focus at infinity, which is fixed because autofocus is
        // off.
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
        builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF);
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
    }

    /**
     * Chooses the camera's tone curve for the still request and sets toneCurve to undo it. The
     * sRGB preset is used when available and the curve limit is under 256 points; otherwise gamma
     * 2.2 is used if available; otherwise an explicit contrast curve if at least 8 points are
     * allowed. With none of these, no curve is set and sRGB decoding is assumed. Afterwards it
     * applies the same fixed settings as applyCommonSettings plus a few more.
     */
    @TargetApi(28)
    private void applyToneSettings(CaptureRequest.Builder builder) {
        final float[] tonePoints;
        if (maxCurvePoints >= 256 || !presetCurveSupported) {
            if (maxCurvePoints >= 256 || !gammaSupported) {
                if (maxCurvePoints < 8) {
                    // No tonemap key is set on this path; GammaDecodeCurve assumes the camera's
                    // default output is sRGB-like.
                    toneCurve = new GammaDecodeCurve();
                    tonePoints = null;
                } else {
                    if (linearToneMap) {
                        // linearToneMap asks for a straight line from (0,0) to (1,1), so the
                        // identity curve is the inverse.
                        toneCurve = new IdentityCurve();
                        tonePoints = new float[]{0f, 0f, 1f, 1f};
                    } else {
                        // Up to 256 evenly spaced points of the sRGB encoding curve. With 64
                        // allowed points, t steps by 1/63 and the array holds 128 floats of (t,
                        // encoded t) pairs. toneCurve then interpolates those same points, except
                        // that at 256 points the exact sRGB decoding is used.
                        int n = Math.min(256, maxCurvePoints);
                        tonePoints = new float[n * 2];
                        for (int i = 0, j = 0; i < n; i++) {
                            double t = i / (double) (n - 1);
                            tonePoints[j++] = (float) t;
                            tonePoints[j++] = (float) Matrix3.encodeSrgbChannel(t);
                        }
                        toneCurve = n == 256 ? new GammaDecodeCurve() : new LinearInterpolator(tonePoints);
                    }
                    // The same curve goes to all three channels.
                    builder.set(CaptureRequest.TONEMAP_CURVE, new TonemapCurve(tonePoints, tonePoints, tonePoints));
                    builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE);
                }
            } else {
                builder.set(CaptureRequest.TONEMAP_GAMMA, 2.2f);
                builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_GAMMA_VALUE);
                tonePoints = null;
                toneCurve = new PowerCurve(2.2f);
            }
        } else {
            builder.set(CaptureRequest.TONEMAP_PRESET_CURVE, CaptureRequest.TONEMAP_PRESET_CURVE_SRGB);
            builder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_PRESET_CURVE);
            tonePoints = null;
            toneCurve = new GammaDecodeCurve();
        }

        if (rawSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
        }

        if (sceneMode >= 0)
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);

        if (shadingMode != CaptureRequest.SHADING_MODE_OFF)
            builder.set(CaptureRequest.SHADING_MODE, shadingMode);

        if (edgeSupported)
            builder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);

        if (aePrecapture)
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

        if (hotPixelMode >= 0)
            builder.set(CaptureRequest.HOT_PIXEL_MODE, hotPixelMode);

        if (antibandingMode >= 0)
            builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antibandingMode);

        if (faceDetectMode >= 0)
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);

        if (hotPixelMapSupported)
            builder.set(CaptureRequest.STATISTICS_HOT_PIXEL_MAP_MODE, false);

        if (lensShadingSupported)
            builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

        if (oisSupported)
            builder.set(CaptureRequest.STATISTICS_OIS_DATA_MODE, CaptureRequest.STATISTICS_OIS_DATA_MODE_OFF);

        if (distortionMode >= 0)
            builder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, distortionMode);

        if (aperture >= 0f)
            builder.set(CaptureRequest.LENS_APERTURE, aperture);

        if (focalLength >= 0f)
            builder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLength);

        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        // The still starts with AWB unlocked; configureRequest then decides the white-balance
        // mode.
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
        builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF);
        builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
        // No exposure compensation, so auto exposure aims at its normal target.
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        // Locking the black level keeps it fixed between stills, so raw values stay comparable.
        builder.set(CaptureRequest.BLACK_LEVEL_LOCK, true);
    }

    /**
     * Sets exposure and white balance on a request, and sets the autoExposure flag that process()
     * checks. With lockAwb, both AE and AWB run automatically. Otherwise a positive exposureTime
     * turns all automatic control off and fixes the exposure at ISO 100. autoWB chooses the
     * daylight preset; without it, the stored transform and gains are applied directly.
     */
    private void configureRequest(CaptureRequest.Builder builder, long exposureTime, boolean autoWB) {
        if (lockAwb) {
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // autoExposure = true makes process() wait for AE to converge before the still;
            // manual exposure sets it to false.
            autoExposure = true;
        } else {
            // CONTROL_MODE_OFF hands exposure and colour entirely to the values set in this
            // request.
            builder.set(CaptureRequest.CONTROL_MODE, exposureTime > 0L ? CaptureRequest.CONTROL_MODE_OFF : CaptureRequest.CONTROL_MODE_AUTO);
            if (exposureTime > 0L) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                // requestStillCapture passes this field as the parameter, so the time tested above
                // and the time sent are the same value.
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, this.exposureTime);
                // Sensitivity is held at ISO 100, so brightness changes only with exposure time,
                // which searchExposure relies on.
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, 100);
                autoExposure = false;
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                autoExposure = true;
            }
            if (autoWB) {
                // The camera's daylight gains and transform appear in the still's result, and
                // requestStillCapture's callback stores them for later stills.
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT);
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY);
            } else {
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, colorTransform);
                builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, colorGains);
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            }
            // The manual intent is used only when both exposure and white balance are fixed. If
            // setting it throws IllegalArgumentException, the still-capture intent is used
            // instead.
            if (autoExposure || autoWB) {
                builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            } else {
                try {
                    builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_MANUAL);
                } catch (IllegalArgumentException x) {
                    x.printStackTrace();
                    builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
                }
            }
        }
    }

    /**
     * Builds a session with the preview surface first and one surface per reader after it. The
     * preview request targets only the preview, and the still request only the readers, so only
     * stills reach ImageProcessor. The session callbacks are given no handler, so they run on the
     * looper of the thread that calls this method, which is onOpened's thread.
     */
    private void createSession() {
        try {
            final SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer size must be set before the Surface wraps the texture, so the preview
            // stream matches the chosen previewSize.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface previewSurface = new Surface(texture);
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            final List<Surface> surfaces = new ArrayList<>(imageReaders.length + 1);

            surfaces.add(previewSurface);
            for (int i = 0; i < imageReaders.length; i++) {
                surfaces.add(imageReaders[i].getSurface());
            }

            stillBuilder = cameraDevice.createCaptureRequest(requestTemplate);

            for (int i = 0; i < imageReaders.length; i++) {
                stillBuilder.addTarget(imageReaders[i].getSurface());
            }

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    postToast("Failed");
                }

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have disconnected or failed while the session was being
                    // configured.
                    if (cameraDevice == null) {
                        return;
                    }

                    // When the session is ready, we start displaying the preview.
                    captureSession = session;
                    try {
                        // The preview gets the common settings and the still gets the tone
                        // settings; exposure and white balance are added to the still later by
                        // configureRequest.
                        applyCommonSettings(previewBuilder);

                        applyToneSettings(stillBuilder);

                        captureSession.setRepeatingRequest(captureRequest = previewBuilder.build(), captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReady(CameraCaptureSession session) {
                    // Runs whenever the session has no requests left; after requestStillCapture's
                    // stopRepeating, this is where the still is actually sent.
                    switch (captureState) {
                        case 6:
                            // a still capture was requested: take it once the session is idle
                            if (stillCallback != null)
                                try {
                                    // Moving to 7 before sending means a later onReady does not
                                    // send the still a second time.
                                    captureState = 7;
                                    session.capture(stillBuilder.build(), stillCallback, null);
                                    break;
                                } catch (CameraAccessException x) {
                                    x.printStackTrace();
                                }

                            break;
                        case 5:
                            try {
                                // One extra frame with the last preview request, used only to get
                                // a fresh lens-shading map and neutral point before the still is
                                // requested.
                                session.capture(captureRequest, new CameraCaptureSession.CaptureCallback() {

                                    @Override
                                    public void onCaptureCompleted(CameraCaptureSession session,
                                                                   CaptureRequest request,
                                                                   TotalCaptureResult result) {
                                        lensShadingMap = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
                                        neutralColorPoint = result.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
                                        if (captureState == 5) {
                                            captureState = 6;
                                            requestStillCapture();
                                        }
                                    }
                                }, null);
                            } catch (CameraAccessException x) {
                                x.printStackTrace();
                            }
                            break;
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restoreMeasurement(Measurement state) {
        // Throws ClassCastException for a Measurement that is not a SavedState; the field mapping
        // is the reverse of getLatestMeasurement.
        SavedState st = (SavedState) state;
        colorTransform = st.correctionTransform;
        appliedTransform = st.transformMatrix;
        appliedGains = st.gains;
        colorGains = st.correctionGains;
    }

    @Override
    public boolean isManualExposureSupported() {
        // True only when initCharacteristics found AE_MODE_OFF among the camera's AE modes.
        return manualExposureSupported;
    }

    /**
     * Created anew by each requestStillCapture and used by onReady's state 6; it stays null until
     * the first still is requested.
     */
    CameraCaptureSession.CaptureCallback stillCallback = null;

    /**
     * Takes one still and blocks until every reader has processed its image and the capture result
     * has arrived, which is imageReaders.length + 1 counts. this.wait() requires the caller to
     * hold this object's monitor. Interrupts are logged and waiting continues. Afterwards the
     * preview resumes with captureState 1.
     */
    double[] captureFrames(boolean meter) {
        // A fresh array each call, four slots per reader, so an array returned by an earlier call
        // is not overwritten.
        rgbBuffer = new double[4 * imageReaders.length];
        // The counter is cleared before the request, so only this capture's images and result can
        // end the wait.
        frameCount.set(0);
        captureState = 6;
        requestStillCapture();
        while (frameCount.get() < imageReaders.length + 1) {
            try {
                this.wait();
            } catch (InterruptedException x) {
                x.printStackTrace();
            }
        }
        try {
            if (lockAwb) {
                lockAwb = false;
            }
            // Back to state 1, so preview results are ignored until something moves captureState
            // on again.
            captureState = 1;
            captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException x) {
            x.printStackTrace();
        }
        return ColorMeasurer.rgbBuffer;
    }

    /**
     * Configures the still and stops the preview. The still itself is sent from the session's
     * onReady once repeating has stopped and the session is idle, moving captureState from 6 to
     * 7. Auto white balance is used while no transform or gains are held.
     */
    void requestStillCapture() {
        try {
            // Auto white balance is used as long as either the transform or the gains are missing.
            configureRequest(stillBuilder, exposureTime, colorTransform == null || colorGains == null);
            stillCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    // The first still taken under auto white balance supplies the transform and
                    // gains. Later stills apply them manually, because configureRequest is then
                    // called with autoWB false.
                    if (colorTransform == null || colorGains == null) {
                        colorTransform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                        colorGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                    }
                    Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
                    // A still taken with exposureTime 0 runs under AE, and the exposure time it
                    // chose is kept. Later stills use that fixed time: readXyz's extra first
                    // capture works this way.
                    if (exposureTime == 0L && aeMode != null && aeMode == CaptureResult.CONTROL_AE_MODE_ON) {
                        Long time = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        if (time != null) {
                            exposureTime = time;
                        }
                    }
                    lensShadingMap = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
                    neutralColorPoint = result.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
                    // This is one of the imageReaders.length + 1 counts that captureFrames waits
                    // for. ImageProcessor adds the others, one per reader.
                    if (frameCount.incrementAndGet() >= imageReaders.length + 1) {
                        synchronized (CameraMeasurer.this) {
                            CameraMeasurer.this.notifyAll();
                        }
                    }
                }
            };
            // Stopping the repeating preview lets the session go idle, which triggers onReady and
            // the still.
            captureSession.stopRepeating();
        } catch (CameraAccessException x) {
            x.printStackTrace();
        }
    }

    @Override
    protected double[] captureRaw(int index) {
        if (index == 0) {
            appliedTransform = colorTransform = null;
            appliedGains = colorGains = null;
            startCapture();
        }
        mode = 2;
        lockAwb = false;
        double[] result = captureFrames(false);
        int firstRaw = -1, firstYuv = -1, firstNative = -1;
        for (int i = 0; i < result.length; i += 4) {
            switch ((int) result[i + 3]) {
                case 4:
                    firstRaw = i;
                    break;
                case 2:
                    firstNative = i;
                    break;
                case 0:
                    firstYuv = i;
                    break;
            }
        }
        // Six entries when a tag-0 slot exists (its values go to 3 to 5), otherwise three.
        double[] params = new double[firstYuv >= 0 ? 6 : 3];
        if (firstRaw >= 0) {
            // The tag-4 values are linear RGB and are converted to XYZ in place before being
            // copied.
            ColorMath.applyRgbToXyzAt(result, firstRaw);
        } else firstRaw = firstNative;
        if (firstYuv >= 0) {
            params[3] = result[firstYuv];
            params[4] = result[firstYuv + 1];
            params[5] = result[firstYuv + 2];
        }
        if (firstRaw >= 0) {
            params[0] = result[firstRaw];
            params[1] = result[firstRaw + 1];
            params[2] = result[firstRaw + 2];
        } else if (firstYuv >= 0) {
            // With neither a tag-4 nor a tag-2 slot, entries 0 to 2 are the tag-0 values (read
            // from params index 3) multiplied by getBaseTransform.
            double[] v = Matrix3.transformVectorAt(getBaseTransform(), params, 3);
            params[0] = v[0];
            params[1] = v[1];
            params[2] = v[2];
        }
        if (index == 0) {
            // The white balance learned by this index-0 still becomes the one that is reported.
            appliedTransform = colorTransform;
            appliedGains = colorGains;
        }
        return params;
    }

    @Override
    protected double[] readSensorRgb() {
        // Mode 1 makes processYuvImage return gamma-encoded averages tagged 1.
        mode = 1;
        // The first capture only learns white balance and exposure, so the second is taken with
        // them applied.
        if (colorTransform == null && isManualExposureSupported())
            captureFrames(true);
        double[] result = captureFrames(true);
        // The first tag-1 slot is copied to entries 0 to 2 so callers can read the YUV reading
        // there whatever the reader order; the full array is still returned.
        if (result.length > 3) {
            for (int i = 0; i < result.length; i += 4) {
                if (result[i + 3] == 1) {
                    result[0] = result[i];
                    result[1] = result[i + 1];
                    result[2] = result[i + 2];
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Only when the display is rotated 90 or 270 degrees does it map the view onto the buffer
     * (whose width and height are swapped), scale so the buffer covers the view, and rotate by
     * 90*(rotation-2). ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90; other
     * rotations get the identity matrix.
     */
    protected Matrix computePreviewMatrix(int previewWidth, int previewHeight) {
        if (previewSize == null)
            return null;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0f, 0f, previewWidth, previewHeight);
        RectF bufferRect = new RectF(0f, 0f, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) previewHeight / previewSize.getHeight(),
                    (float) previewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        return matrix;
    }

    @Override
    protected double[] readXyz() {
        // Mode 2 makes the processors return linear or XYZ values; the first capture primes white
        // balance and exposure as in readSensorRgb.
        mode = 2;
        if (colorTransform == null && isManualExposureSupported())
            captureFrames(false);
        return captureFrames(false);
    }

    /**
     * Adjusts exposureTime until the peak value of the chosen reader reaches targetLuma without
     * exceeding threshold. The mode parameter shadows the field and picks slots by tag:
     * processRawImage tags 0 and processYuvImage tags 3 in the peak mode. On return data[0] holds
     * the first reading and data[1] the best one below threshold.
     */
    protected void searchExposure(long maxExposure, BluetoothSocket socket, int targetLuma, int threshold, int mode, boolean[] abort, double[] data) {
        exposureTime = 0L;
        Log.i(TAG, System.currentTimeMillis() + ":ET" + exposureTime + "\n");
        // With exposureTime 0, this capture runs under AE and stores the exposure AE chose, which
        // becomes the starting point.
        double[] rgbBuffer = captureFrames(true);
        double luma = 0;

        // shorten the exposure until the reading falls below the threshold
        int maxIters;
        for (maxIters = 25; maxIters > 0; maxIters--) {
            rgbBuffer = captureFrames(false);
            for (int i = 0; i < rgbBuffer.length; i += 4) {
                // The first slot whose tag matches supplies the reading; if none matches, luma
                // keeps its previous value.
                if (rgbBuffer[i + 3] == mode) {
                    luma = rgbBuffer[i];
                    break;
                }
            }
            // A saturated image reports Double.MAX_VALUE, so it always counts as too bright.
            if (luma < threshold) break;
            // Divides by the golden ratio after adding the minimum. With a minimum of 100,000 ns
            // and 10,000,000 ns now, the next is round(10,100,000 / 1.618) = 6,242,274 ns.
            long nextExposure = Math.round((exposureRange.getLower() + exposureTime) / 1.618);
            // Once the step no longer shrinks or reaches the minimum, exposure is pinned at the
            // minimum and the loop stops.
            if (nextExposure >= exposureTime || nextExposure <= exposureRange.getLower()) {
                exposureTime = exposureRange.getLower();
                break;
            }
            exposureTime = nextExposure;
            Log.i(TAG, System.currentTimeMillis() + ": ET" + exposureTime + ", L" + luma + "\n");
        }
        Log.i(TAG, System.currentTimeMillis() + ": ET" + exposureTime + ", L" + luma + "\n");
        data[1] = luma;
        data[0] = luma;

        // Already bright enough after shortening, so the exposure stays as it is.
        if (maxIters < 0 || luma >= targetLuma) return;

        // lengthen the exposure towards the target without exceeding the threshold
        long lastGoodExposure = exposureTime;
        for (; maxIters > 0; maxIters--) {
            // Stops early when abort[0] is set or the Bluetooth socket drops; exposureTime then
            // keeps the value last tried.
            if (abort != null && abort[0] || socket != null && !socket.isConnected())
                return;
            long prevExposure = exposureTime;
            if (prevExposure >= maxExposure) break;
            // Grows by 4 % but never more than halfway to maxExposure. From 10,000,000 ns with a
            // 3,000,000,000 ns limit, the next is min(10,400,000, 1,505,000,000) = 10,400,000 ns.
            exposureTime = Math.min((long) (prevExposure * 1.04), (prevExposure + maxExposure) / 2);
            // Below 25 ns the 4 % step truncates away (20 * 1.04 = 20.8, which casts to 20), so
            // growth ends here.
            if (exposureTime == prevExposure) break;

            Log.i(TAG, System.currentTimeMillis() + ": ET" + exposureTime + " ... ");
            rgbBuffer = captureFrames(false);
            for (int i = 0; i < rgbBuffer.length; i += 4) {
                if (rgbBuffer[i + 3] == mode) {
                    luma = rgbBuffer[i];
                    break;
                }
            }
            Log.i(TAG, System.currentTimeMillis() + ": L" + luma + "\n");
            // Too bright: the limit drops just below this exposure and the previous one is
            // restored, so later steps halve the gap under the new limit.
            if (luma > threshold) {
                maxExposure = exposureTime - 1L;
                exposureTime = prevExposure;
            } else if (luma >= targetLuma) {
                data[1] = luma;
                return;
            } else if (luma > data[1]) {
                data[1] = luma;
                lastGoodExposure = exposureTime;
            }
        }
        // The loop ran out without reaching the target, so the exposure that gave the brightest
        // valid reading is restored.
        exposureTime = lastGoodExposure;
    }

    /**
     * Runs the exposure search with the processors in peak mode (field mode 0), limited to the
     * camera's range with the maximum capped at 3 s (3,000,000,000 ns). Returns the first and the
     * best peak reading.
     */
    protected double[] measureWithExposure(int targetLuma, int threshold, int mode, BluetoothSocket socket, boolean[] abort) {
        double[] data = new double[2];
        this.mode = 0;
        long minExposure = exposureRange.getLower(),
                maxExposure = Math.min(exposureRange.getUpper(), 3_000_000_000L);
        exposureTime = Math.min(100_000_000L, (minExposure + maxExposure) / 2);
        searchExposure(maxExposure, socket, targetLuma, threshold, mode, abort, data);
        Log.i(TAG, System.currentTimeMillis() + ": ET" + exposureTime + ", L" + data[1] + "\n");
        return data;
    }

    @Override
    protected void resetWhiteBalance() {
        // With both cleared, the next still uses auto white balance again and stores fresh values.
        appliedTransform = colorTransform = null;
        appliedGains = colorGains = null;
    }

    protected void setRawMode(boolean modeIn) {
        // The left operand is read before the assignment, so this compares the old mode with the
        // new one and returns when they are equal. Otherwise the camera is reopened so
        // configureReaders picks the formats for the new mode.
        if (rawMode == (rawMode = modeIn))
            return;
        stopCamera();
        openCamera2(textureView.getWidth(), textureView.getHeight());
    }

    @Override
    protected void stopCamera() {
        try {
            // Blocks while an open is in progress, because openCamera2 keeps the permit until a
            // device callback releases it.
            cameraLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            if (imageReaders != null) {
                // Every reader's surface belongs to the session closed above, so the readers are
                // closed after it.
                for (int i = imageReaders.length - 1; i >= 0; i--) {
                    if (imageReaders[i] != null) imageReaders[i].close();
                }
                imageReaders = null;
            }

            // Only an opening or open device is closed here. onClosed releases the permit after
            // state 3, and in every other case it is released immediately.
            if (cameraDevice != null && cameraState != 3 && cameraState != 0) {
                cameraState = 3;
                cameraDevice.close();
                cameraDevice = null;
            } else cameraLock.release();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        }
    }

    /**
     * Formats for the readers in raw mode, one reader each; the size of the first format's largest
     * output sets the preview aspect ratio.
     */
    protected abstract int[] getRawFormats();

    /**
     * Returns a row-major 3x3 matrix for raw colour. The first branch uses the camera's D65
     * calibration with its forward matrix, the second its D55 calibration adapted to D65, and the
     * last the current transform and gains.
     */
    protected double[] computeColorMatrix(boolean useReference) {
        if (useReference && colorTransform1 != null) {
            // Taken only when a D65 reference transform was found; without forwardMatrix1 the nine
            // zeros of result are returned.
            double[] cct = multiplyTransforms(calibrationTransform1, colorTransform1);
            double[] result = new double[9];
            if (forwardMatrix1 != null) {
                double[] m = toDoubleArray(calibrationTransform1);
                double[] minv = new double[9];
                Matrix3.invert(m, minv);
                // The neutral point mapped back through the inverse calibration; each row of the
                // inverse is then scaled so that white has equal channels. A white point of (0.5,
                // 1.0, 0.8) gives a maximum of 1.0 and scales of 2, 1 and 1.25.
                double[] whitePoint = Matrix3.transformVector(minv, neutralPoint);
                double v = Math.max(Math.max(whitePoint[0], whitePoint[1]), whitePoint[2]),
                        whiteBalanceR, whiteBalanceG, whiteBalanceB;
                minv[0] *= whiteBalanceR = v / whitePoint[0];
                minv[1] *= whiteBalanceR;
                minv[2] *= whiteBalanceR;
                minv[3] *= whiteBalanceG = v / whitePoint[1];
                minv[4] *= whiteBalanceG;
                minv[5] *= whiteBalanceG;
                minv[6] *= whiteBalanceB = v / whitePoint[2];
                minv[7] *= whiteBalanceB;
                minv[8] *= whiteBalanceB;
                double[] fwd = toDoubleArray(forwardMatrix1);
                // Each row of the forward matrix is scaled to sum to the matching D65 white
                // component, so an equal-channel input maps to D65 white.
                v = ColorMath.whiteD65[0] / (fwd[0] + fwd[1] + fwd[2]);
                fwd[0] *= v;
                fwd[1] *= v;
                fwd[2] *= v;
                v = ColorMath.whiteD65[1] / (fwd[3] + fwd[4] + fwd[5]);
                fwd[3] *= v;
                fwd[4] *= v;
                fwd[5] *= v;
                v = ColorMath.whiteD65[2] / (fwd[6] + fwd[7] + fwd[8]);
                fwd[6] *= v;
                fwd[7] *= v;
                fwd[8] *= v;
                result = Matrix3.multiply(fwd, minv);
            }
            return result;
        }
        if (useReference && colorTransform2 != null) {
            double[] cct2 = multiplyTransforms(calibrationTransform2, colorTransform2);
            double[] inv = new double[9];
            Matrix3.invert(cct2, inv);
            double[] tx55 = Matrix3.transformVector(cct2, ColorMath.whiteD55);
            double[] tx65 = Matrix3.transformVector(cct2, ColorMath.whiteD65);
            // Indices 0, 3, 6 are column 0 of the row-major inverse. Each column is scaled by the
            // ratio of transformed D65 to transformed D55 white in that channel, and bradfordD55ToD65 then
            // adapts the result to D65.
            inv[0] *= (tx65[0] / tx55[0]);
            inv[3] *= (tx65[0] / tx55[0]);
            inv[6] *= (tx65[0] / tx55[0]);
            inv[1] *= (tx65[1] / tx55[1]);
            inv[4] *= (tx65[1] / tx55[1]);
            inv[7] *= (tx65[1] / tx55[1]);
            inv[2] *= (tx65[2] / tx55[2]);
            inv[5] *= (tx65[2] / tx55[2]);
            inv[8] *= (tx65[2] / tx55[2]);
            return Matrix3.multiply(ColorMath.bradfordD55ToD65, inv);
        }
        // no reference illuminant can be used: derive the matrix from the current gains and transform
        double r = colorGains.getRed(), g = (colorGains.getGreenEven() + colorGains.getGreenOdd()) / 2f, b = colorGains.getBlue(),
                m00 = colorTransform.getElement(0, 0).doubleValue() * r,
                m10 = colorTransform.getElement(1, 0).doubleValue() * g,
                m20 = colorTransform.getElement(2, 0).doubleValue() * b,
                m01 = colorTransform.getElement(0, 1).doubleValue() * r,
                m11 = colorTransform.getElement(1, 1).doubleValue() * g,
                m21 = colorTransform.getElement(2, 1).doubleValue() * b,
                m02 = colorTransform.getElement(0, 2).doubleValue() * r,
                m12 = colorTransform.getElement(1, 2).doubleValue() * g,
                m22 = colorTransform.getElement(2, 2).doubleValue() * b;
        double[] xyzFromRgb = new double[9];
        xyzFromRgb[0] = ColorMath.rgbToXyzMatrix[0] * m00 + ColorMath.rgbToXyzMatrix[1] * m01 + ColorMath.rgbToXyzMatrix[2] * m02;
        xyzFromRgb[1] = ColorMath.rgbToXyzMatrix[0] * m10 + ColorMath.rgbToXyzMatrix[1] * m11 + ColorMath.rgbToXyzMatrix[2] * m12;
        xyzFromRgb[2] = ColorMath.rgbToXyzMatrix[0] * m20 + ColorMath.rgbToXyzMatrix[1] * m21 + ColorMath.rgbToXyzMatrix[2] * m22;
        xyzFromRgb[3] = ColorMath.rgbToXyzMatrix[3] * m00 + ColorMath.rgbToXyzMatrix[4] * m01 + ColorMath.rgbToXyzMatrix[5] * m02;
        xyzFromRgb[4] = ColorMath.rgbToXyzMatrix[3] * m10 + ColorMath.rgbToXyzMatrix[4] * m11 + ColorMath.rgbToXyzMatrix[5] * m12;
        xyzFromRgb[5] = ColorMath.rgbToXyzMatrix[3] * m20 + ColorMath.rgbToXyzMatrix[4] * m21 + ColorMath.rgbToXyzMatrix[5] * m22;
        xyzFromRgb[6] = ColorMath.rgbToXyzMatrix[6] * m00 + ColorMath.rgbToXyzMatrix[7] * m01 + ColorMath.rgbToXyzMatrix[8] * m02;
        xyzFromRgb[7] = ColorMath.rgbToXyzMatrix[6] * m10 + ColorMath.rgbToXyzMatrix[7] * m11 + ColorMath.rgbToXyzMatrix[8] * m12;
        xyzFromRgb[8] = ColorMath.rgbToXyzMatrix[6] * m20 + ColorMath.rgbToXyzMatrix[7] * m21 + ColorMath.rgbToXyzMatrix[8] * m22;
        return xyzFromRgb;
    }

    protected void openCamera2(int width, int height) {
        try {
            // The permit stays taken when the open request is sent; the device callback that ends
            // the open releases it.
            cameraLock.acquire();

            // A device that is opening (1) or open (2) is not opened again, and nothing opens
            // unless the readers and preview size were set up.
            if (cameraState != 1 && cameraState != 2 && configureReaders(width, height)) {
                // State 1 must be set before openCamera so the callbacks know the permit is still
                // held.
                cameraState = 1;

                final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                manager.openCamera(cameraId, deviceCallback, backgroundHandler);
                return;
            }

            cameraLock.release();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Nothing opens, so no callback will release the lock.
            cameraState = 0;
            cameraLock.release();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    protected abstract void setAlternativeRaw(boolean alternativeRaw);

    @Override
    public int getMode() {
        // 1 only when raw capture is both supported and switched on, otherwise 0.
        int result = 0;
        if (rawSupported && rawMode)
            result = 1;
        return result;
    }

    /**
     * Goes through the camera ids, skips front-facing ones and those without the wanted AWB modes,
     * and takes the first remaining camera. That camera's raw data, colour calibration and
     * supported modes are stored in the fields, and cameraId is set last. Returns false if no
     * camera qualifies or an exception occurs.
     */
    public boolean initCharacteristics() {
        final int apiLevel = Build.VERSION.SDK_INT;
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                    continue; // we do not use the front camera

                StreamConfigurationMap map = null;

                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

                requestTemplate = CameraDevice.TEMPLATE_STILL_CAPTURE;

                // The manual template is used for stills when the camera lists the manual-sensor
                // capability.
                for (int i = capabilities.length - 1; i >= 0; i--) {
                    if (capabilities[i] == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                        requestTemplate = CameraDevice.TEMPLATE_MANUAL;
                        break;
                    }
                }

                int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

                awbModes = 0;

                for (int i = availableModes.length - 1; i >= 0; i--) {
                    // Example: listed modes 0, 1 and 5 give bits 0b100011, i.e. 35; 35 & 5 is 1,
                    // so the camera is kept.
                    awbModes |= (1 << availableModes[i]);
                }

                if ((awbModes & 5) == 0)
                    continue; // requires AWB mode 0 or 2

                map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] stillSizes;

                // Raw starts as supported when any RAW_SENSOR size exists, but stays so only if
                // the colour filter arrangement, active array, white level and black-level pattern
                // are all reported.
                rawSupported = ((stillSizes = map.getOutputSizes(ImageFormat.RAW_SENSOR)) != null && stillSizes.length > 0);

                if (rawSupported) {
                    rawSupported = false;
                    Integer filter = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

                    if (filter != null) {
                        Rect size = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                        if (size != null) {
                            Integer saturation = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);

                            if (saturation != null) {
                                BlackLevelPattern blackLevelPattern = characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);

                                if (blackLevelPattern != null) {
                                    rawSupported = true;
                                    colorFilter = filter;
                                    activeWidth = size.width();
                                    activeHeight = size.height();
                                    whiteLevel = saturation;
                                    blackLevels = new int[4];
                                    // copyTo writes the four pattern values starting at index 0.
                                    blackLevelPattern.copyTo(blackLevels, 0);
                                }
                            }
                        }
                    }
                }

                if (rawSupported) {
                    illuminant1 = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
                    illuminant2 = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);

                    // Calibration data for whichever reference slot is D65 goes into the *1 fields
                    // and D55 into the *2 fields, as computeColorMatrix expects; only the D65 slot
                    // also supplies a forward matrix.
                    if (illuminant1 == CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_D65) {
                        colorTransform1 = characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
                        calibrationTransform1 = characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
                        forwardMatrix1 = characteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
                    } else if (illuminant2 != null && illuminant2 == CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_D65) {
                        colorTransform1 = characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
                        calibrationTransform1 = characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
                        forwardMatrix1 = characteristics.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
                    }

                    if (illuminant1 == CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_D55) {
                        colorTransform2 = characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
                        calibrationTransform2 = characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
                    } else if (illuminant2 != null && illuminant2 == CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_D55) {
                        colorTransform2 = characteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
                        calibrationTransform2 = characteristics.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
                    }
                }

                // Without usable raw data, raw mode is switched off, so configureReaders uses YUV.
                if (!rawSupported)
                    rawMode = false;

                int[] availableAeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

                manualExposureSupported = false;

                if (availableAeModes != null) {
                    for (int i = availableAeModes.length - 1; i >= 0; i--) {
                        // Manual exposure needs AE to be switched off;
                        // isManualExposureSupported reports it.
                        if (availableAeModes[i] == CameraMetadata.CONTROL_AE_MODE_OFF) {
                            manualExposureSupported = true;
                            exposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                            break;
                        }
                    }
                }

                int[] availableSceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);

                // -1 keeps applyCommonSettings from setting a scene mode unless the disabled mode
                // is listed.
                sceneMode = -1;

                if (availableSceneModes != null) {
                    for (int i = availableSceneModes.length - 1; i >= 0; i--) {
                        if (availableSceneModes[i] == CameraMetadata.CONTROL_SCENE_MODE_DISABLED) {
                            sceneMode = availableSceneModes[i];
                            break;
                        }
                    }
                }

                // 0 is SHADING_MODE_OFF, the value applyCommonSettings skips.
                shadingMode = 0;
                lensShadingSupported = false;

                if (apiLevel >= 23) {
                    int[] availableShadingMapModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES);
                    if (availableShadingMapModes != null) {
                        for (int i = availableShadingMapModes.length - 1; i >= 0; i--) {
                            if (availableShadingMapModes[i] == CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON) {
                                lensShadingSupported = true;
                                break;
                            }
                        }
                    }

                    availableSceneModes = characteristics.get(CameraCharacteristics.SHADING_AVAILABLE_MODES);

                    if (availableSceneModes != null) {
                        for (int i = availableSceneModes.length - 1; i >= 0; i--) {
                            // HIGH_QUALITY ends the search; FAST is recorded but the search goes
                            // on in case HIGH_QUALITY is also listed.
                            if (availableSceneModes[i] == CaptureRequest.SHADING_MODE_HIGH_QUALITY) {
                                shadingMode = availableSceneModes[i];
                                break;
                            }
                            if (availableSceneModes[i] == CaptureRequest.SHADING_MODE_FAST) {
                                shadingMode = availableSceneModes[i];
                            }
                        }
                    }
                }

                edgeSupported = false;

                availableSceneModes = characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);

                if (availableSceneModes != null) {
                    for (int i = availableSceneModes.length - 1; i >= 0; i--) {
                        if (availableSceneModes[i] == CaptureRequest.EDGE_MODE_OFF) {
                            edgeSupported = true;
                            break;
                        }
                    }
                }

                // OFF is preferred and ends the search; FAST is the fallback; -1 means neither is
                // listed and the key is not set.
                hotPixelMode = -1;

                availableSceneModes = characteristics.get(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);

                if (availableSceneModes != null) {
                    for (int i = availableSceneModes.length - 1; i >= 0; i--) {
                        if (availableSceneModes[i] == CaptureRequest.HOT_PIXEL_MODE_OFF) {
                            hotPixelMode = availableSceneModes[i];
                            break;
                        }
                        if (availableSceneModes[i] == CaptureRequest.HOT_PIXEL_MODE_FAST) {
                            hotPixelMode = availableSceneModes[i];
                        }
                    }
                }

                // AUTO antibanding is preferred; 60 Hz is the fallback.
                antibandingMode = -1;

                availableSceneModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);

                if (availableSceneModes != null) {
                    for (int i = availableSceneModes.length - 1; i >= 0; i--) {
                        if (availableSceneModes[i] == CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO) {
                            antibandingMode = availableSceneModes[i];
                            break;
                        }
                        if (availableSceneModes[i] == CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_60HZ) {
                            antibandingMode = availableSceneModes[i];
                        }
                    }
                }

                // OFF is preferred; SIMPLE is the fallback.
                faceDetectMode = -1;

                availableSceneModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);

                if (availableSceneModes != null) {
                    for (int i = availableSceneModes.length - 1; i >= 0; i--) {
                        if (availableSceneModes[i] == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                            faceDetectMode = availableSceneModes[i];
                            break;
                        }
                        if (availableSceneModes[i] == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                            faceDetectMode = availableSceneModes[i];
                        }
                    }
                }

                hotPixelMapSupported = false;

                boolean[] availableHotPixelMap = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES);

                if (availableHotPixelMap != null) {
                    for (int i = availableHotPixelMap.length - 1; i >= 0; i--) {
                        // A false entry means the hot-pixel map can be switched off, which
                        // applyCommonSettings then does.
                        if (!availableHotPixelMap[i]) {
                            hotPixelMapSupported = true;
                            break;
                        }
                    }
                }

                oisSupported = false;
                distortionMode = -1;

                // OIS data and distortion modes need API 28; distortion prefers OFF and falls back
                // to FAST.
                if (apiLevel >= 28) {
                    int[] availableOisModes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_OIS_DATA_MODES);

                    if (availableOisModes != null) {
                        for (int i = availableOisModes.length - 1; i >= 0; i--) {
                            if (availableOisModes[i] == CaptureRequest.STATISTICS_OIS_DATA_MODE_OFF) {
                                oisSupported = true;
                                break;
                            }
                        }
                    }

                    availableSceneModes = characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);

                    if (availableSceneModes != null) {
                        for (int i = availableSceneModes.length - 1; i >= 0; i--) {
                            if (availableSceneModes[i] == CaptureRequest.DISTORTION_CORRECTION_MODE_OFF) {
                                distortionMode = availableSceneModes[i];
                                break;
                            }
                            if (availableSceneModes[i] == CaptureRequest.DISTORTION_CORRECTION_MODE_FAST) {
                                distortionMode = availableSceneModes[i];
                            }
                        }
                    }
                }

                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                // The AE precapture idle trigger is set only for LIMITED, FULL and LEVEL_3
                // devices; any other level gets false.
                if (deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                        && deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                        && deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                    aePrecapture = false;
                } else {
                    aePrecapture = true;
                }

                // The largest listed f-number is used; -1 means no aperture is set in requests.
                aperture = -1;

                float[] apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);

                if (apertures != null) {
                    for (int i = apertures.length - 1; i >= 0; i--) {
                        if (apertures[i] > aperture) {
                            aperture = apertures[i];
                        }
                    }
                }

                // The longest listed focal length is used; -1 means none is set.
                focalLength = -1;

                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                if (focalLengths != null) {
                    for (int i = focalLengths.length - 1; i >= 0; i--) {
                        if (focalLengths[i] > focalLength) {
                            focalLength = focalLengths[i];
                        }
                    }
                }

                int[] availableToneMapModes = characteristics.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);

                // With CONTRAST_CURVE missing, maxCurvePoints stays 0, and applyToneSettings can
                // only use the preset, gamma or default curve.
                maxCurvePoints = 0;
                presetCurveSupported = gammaSupported = false;

                if (availableToneMapModes != null) {
                    for (int i = availableToneMapModes.length - 1; i >= 0; i--) {
                        // The gamma and preset tone modes are only checked from API 23 on.
                        if (apiLevel >= 23) {
                            if (availableToneMapModes[i] == CaptureRequest.TONEMAP_MODE_GAMMA_VALUE) {
                                gammaSupported = true;
                            }

                            if (availableToneMapModes[i] == CaptureRequest.TONEMAP_MODE_PRESET_CURVE) {
                                presetCurveSupported = true;
                            }
                        }

                        if (availableToneMapModes[i] == CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE) {
                            maxCurvePoints = characteristics.get(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);
                        }
                    }
                }
                cameraId = id;

                return true;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // missing characteristics: treated as no usable camera
        }
        return false;
    }

    /**
     * Creates one reader per output format at that format's largest size, then picks the preview
     * size matching reader 0's aspect ratio. Needs cameraId from initCharacteristics. Returns
     * false on camera access errors or when a stream configuration is missing.
     */
    protected boolean configureReaders(int width, int height) {
        final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        double aspectRatio = 0;
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Raw formats are used only when raw is both supported and requested; otherwise a
            // single YUV reader is made.
            outputFormats = rawSupported & rawMode ? getRawFormats() : new int[]{ImageFormat.YUV_420_888};

            imageReaders = new ImageReader[outputFormats.length];

            AreaComparator comparator = new AreaComparator();

            // Runs from the last index down, so reader 0 is made last and its aspect ratio is set
            // before chooseSize runs.
            for (int i = imageReaders.length - 1; i >= 0; i--) {
                Size largest = Collections.max(Arrays.asList(map.getOutputSizes(outputFormats[i])), comparator);
                if (i == 0) {
                    aspectRatio = largest.getHeight() / (double) largest.getWidth();
                }
                // At most 2 images per reader, which is why ImageProcessor must close each image.
                imageReaders[i] = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), outputFormats[i], 2);
                final int index = i;
                imageReaders[i].setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                    @Override
                    public void onImageAvailable(final ImageReader reader) {
                        // Acquiring here and processing on the background handler keeps the
                        // listener short; the task owns and closes the image.
                        backgroundHandler.post(new ImageProcessor(reader.acquireNextImage(), index));
                    }

                }, backgroundHandler);
            }
            previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class), width, height, aspectRatio);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            // missing stream configuration: readers cannot be set up
            return false;
        }

        return true;
    }

    public boolean isRawSupported() {
        return rawSupported;
    }

    /**
     * Averages a disc at the centre of a 16-bit Bayer image over 2x2 cells. Black levels are
     * removed and, when a lens-shading map is present, its gains are applied. In mode 0 it writes
     * the peak sample (or Double.MAX_VALUE once a sample reaches whiteLevel). Otherwise it writes
     * mean red, green and blue. The tag is always 0.
     */
    void processRawImage(Image img, int mode, double[] params, int offset) {
        final int w = Math.max(img.getWidth(), activeWidth);
        final Image.Plane plane = img.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        ((Buffer) buffer).rewind();
        // w2 and h2 count 2x2 cells, hw2 and hh2 are the centre cell, and r is the disc radius in
        // cells. For 4000x3000 with sampleRatio 0.2, this gives 2000 by 1500 cells, a centre of
        // (1000, 750) and r = 300.
        final int rowStride = Math.max(w * 2, plane.getRowStride()),
                pixelStride = Math.max(2, plane.getPixelStride()),
                w2 = w / 2,
                h2 = Math.max(img.getHeight(), activeHeight) / 2,
                hw2 = w2 / 2,
                hh2 = h2 / 2,
                r = (int) (Math.min(w2, h2) * ColorMeasurer.sampleRatio);
        final double r2 = r * r;

        int rows = 0, cols = 0;
        double max = 1;

        LensShadingMap lsm = lensShadingMap;

        // largest gain of the lens shading map, used to normalise the result
        if (lsm != null) {
            rows = lsm.getRowCount();
            cols = lsm.getColumnCount();
            for (int x = cols - 1; x >= 0; x--)
                for (int y = rows - 1; y >= 0; y--) {
                    float gf = lsm.getGainFactor(0, x, y);
                    double g2 = lsm.getGainFactor(1, x, y) + lsm.getGainFactor(2, x, y);
                    // Greens are averaged before comparing, and the largest gain over the map
                    // becomes max; the final means are divided by it.
                    double f = Math.max(gf, Math.max(g2 * .5, lsm.getGainFactor(3, x, y)));
                    if (f > max)
                        max = f;
                }
        }

        if (neutralColorPoint != null) {
            double l0 = neutralColorPoint[0].doubleValue();
            double l1 = neutralColorPoint[1].doubleValue();
            double l2 = neutralColorPoint[2].doubleValue();
            // The colour matrix is recomputed only when the neutral point differs from the last
            // one copied.
            if (l0 != neutralPoint[0] || l1 != neutralPoint[1] || l2 != neutralPoint[2]) {
                neutralPoint[0] = l0;
                neutralPoint[1] = l1;
                neutralPoint[2] = l2;
                computeColorMatrix(true);
            }
        }

        // black levels and byte offsets of the red, both green and the blue sample in a 2x2 cell
        int blackR, blackG1, blackG2, blackB, offR, offG1, offG2, offB;
        // Picks each colour's byte offset within a cell and its black level from the pattern
        // position. For RGGB, red is at the top left, then G1 right of it, G2 below it and blue
        // diagonally. The default case reads three samples along one row with no second green
        // (offG2 -1).
        switch (colorFilter) {
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB:
                blackR = blackLevels[0];
                blackG1 = blackLevels[1];
                blackG2 = blackLevels[2];
                blackB = blackLevels[3];
                offB = rowStride + pixelStride;
                offG2 = rowStride;
                offG1 = pixelStride;
                offR = 0;
                break;
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG:
                blackR = blackLevels[1];
                blackG1 = blackLevels[0];
                blackG2 = blackLevels[3];
                blackB = blackLevels[2];
                offB = rowStride;
                offG2 = rowStride + pixelStride;
                offG1 = 0;
                offR = pixelStride;
                break;
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG:
                blackR = blackLevels[2];
                blackG1 = blackLevels[0];
                blackG2 = blackLevels[3];
                blackB = blackLevels[1];
                offB = pixelStride;
                offR = rowStride;
                offG2 = rowStride + pixelStride;
                offG1 = 0;
                break;
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR:
                offR = rowStride + pixelStride;
                blackR = blackLevels[3];
                blackG1 = blackLevels[1];
                blackG2 = blackLevels[2];
                blackB = blackLevels[0];
                offG1 = pixelStride;
                offG2 = rowStride;
                offB = 0;
                break;
            default:
                blackR = blackLevels[0];
                blackG1 = blackLevels[1];
                blackG2 = blackLevels[1];
                blackB = blackLevels[2];
                offG1 = pixelStride;
                offG2 = -1;
                offB = pixelStride * 2;
                offR = 0;
                break;
        }

        int count = 0, vMax = 0;
        double meanR = 0, meanG = 0, meanB = 0;

        for (int y = -r; y < r; y++) {
            int row0, row1;
            double f1rowSpan, f2rowSpan;
            if (lsm != null) {
                double rowPos = (hh2 + y) * 2 / (double) activeHeight * rows;
                row0 = (int) rowPos;
                row1 = row0 + 1;
                if (row1 >= rows) row1 = row0;
                f2rowSpan = rowPos - row0;
                f1rowSpan = 1.0 - f2rowSpan;
            } else {
                row0 = 0;
                row1 = 0;
                f2rowSpan = 0.0;
                f1rowSpan = 0.0;
            }
            double yc = y + 0.5;
            // Half-width of the disc's chord at this row centre, rounded. With r = 300, the row y
            // = 0 gives sqrt(90,000 - 0.25) + 0.5, truncated to 300 cells.
            int span = (int) (Math.sqrt(r2 - yc * yc) + 0.5);
            // Byte offset of the chord's first cell: a cell row is two pixel rows and a cell
            // column two pixel columns, hence the factor of 2.
            int pos = ((hh2 + y) * rowStride + (hw2 - span) * pixelStride) * 2;
            for (int x = -span; x < span; x++) {
                int p = pos + offB;
                // Samples are little-endian 16-bit: the low byte plus the high byte shifted into
                // bits 8 to 15.
                int vB = (buffer.get(p) & 0xFF) + ((buffer.get(p + 1) << 8) & 0xFF00);
                p = pos + offG1;
                int vG1 = (buffer.get(p) & 0xFF) + ((buffer.get(p + 1) << 8) & 0xFF00);
                int vG2;
                if (offG2 >= 0) {
                    p = pos + offG2;
                    vG2 = (buffer.get(p) & 0xFF) + ((buffer.get(p + 1) << 8) & 0xFF00);
                } else vG2 = 0;
                p = pos + offR;
                int vR = (buffer.get(p) & 0xFF) + ((buffer.get(p + 1) << 8) & 0xFF00);
                int v = Math.max(vR, Math.max(vG1, Math.max(vG2, vB)));
                // In peak mode one sample at the white level ends the scan, reporting saturation
                // as Double.MAX_VALUE.
                if (mode == 0 && v >= whiteLevel) {
                    params[offset + 2] = Double.MAX_VALUE;
                    params[offset + 1] = Double.MAX_VALUE;
                    params[offset] = Double.MAX_VALUE;
                    params[offset + 3] = 0;
                    return;
                }
                if (v >= vMax) vMax = v;
                if (lsm != null) {
                    // bilinear interpolation of the lens shading gains
                    double colPos = (hw2 + x) * 2 / (double) activeWidth * cols;
                    int col0 = (int) colPos;
                    double f2colSpan = colPos - col0;
                    double f1colSpan = 1.0 - f2colSpan;
                    double w11 = f2colSpan * f2rowSpan;
                    double w00 = f1colSpan * f1rowSpan;
                    double w10 = f2colSpan * f1rowSpan;
                    double w01 = f1colSpan * f2rowSpan;
                    int col1 = col0 + 1;
                    if (col1 >= cols) col1 = col0;

                    // With a map, black is removed per sample before the interpolated gain is
                    // applied, so the mean is already black-corrected.
                    meanR += (vR - blackR) * (lsm.getGainFactor(0, col0, row0) * w00 + lsm.getGainFactor(0, col1, row0) * w10
                            + lsm.getGainFactor(0, col0, row1) * w01 + lsm.getGainFactor(0, col1, row1) * w11);
                    if (offG2 >= 0) {
                        meanG += (vG1 - blackG1) * (lsm.getGainFactor(1, col0, row0) * w00 + lsm.getGainFactor(1, col1, row0) * w10
                                + lsm.getGainFactor(1, col0, row1) * w01 + lsm.getGainFactor(1, col1, row1) * w11)
                                + (vG2 - blackG2) * (lsm.getGainFactor(2, col0, row0) * w00 + lsm.getGainFactor(2, col1, row0) * w10
                                + lsm.getGainFactor(2, col0, row1) * w01 + lsm.getGainFactor(2, col1, row1) * w11);
                    } else {
                        meanG += (vG1 - blackG1) * (lsm.getGainFactor(1, col0, row0) * w00 + lsm.getGainFactor(1, col1, row0) * w10
                                + lsm.getGainFactor(1, col0, row1) * w01 + lsm.getGainFactor(1, col1, row1) * w11);
                    }
                    meanB += (vB - blackB) * (lsm.getGainFactor(3, col0, row0) * w00 + lsm.getGainFactor(3, col1, row0) * w10
                            + lsm.getGainFactor(3, col0, row1) * w01 + lsm.getGainFactor(3, col1, row1) * w11);
                } else {
                    // Without a map, raw values are summed and black is removed from the means
                    // afterwards.
                    meanR += vR;
                    meanB += vB;
                    meanG += vG1 + vG2;
                }
                count++;
                pos += pixelStride * 2;
            }
        }
        if (mode == 0) {
            params[offset] = vMax;
            params[offset + 3] = 0;
            return;
        }
        if (count > 0) {
            meanR /= count;
            meanG /= count;
            meanB /= count;
        }
        if (lsm != null) {
            // meanG holds the sum of both greens, so it is halved when the pattern has two.
            double g = offG2 >= 0 ? meanG * .5 : meanG;
            params[offset] = Math.max(0, meanR) / max;
            params[offset + 1] = Math.max(0, g) / max;
            params[offset + 2] = Math.max(0, meanB) / max;
        } else {
            // Both greens were summed, so both black levels come off before halving. A mean green
            // sum of 1200 with black levels 64 and 64 gives (1200 - 64 - 64) / 2 = 536.
            double g = meanG - blackG1;
            if (offG2 >= 0) {
                g = (g - blackG2) / 2.0;
            }
            params[offset] = Math.max(0, meanR - blackR);
            params[offset + 1] = Math.max(0, g);
            params[offset + 2] = Math.max(0, meanB - blackB);
        }
        params[offset + 3] = 0;
    }

    @Override
    public ColorSpaceTransform getColorSpaceTransform() {
        return appliedTransform;
    }

    /**
     * Averages a disc at the centre of a YUV_420_888 image. Each chroma sample is paired with its
     * 2x2 luma block and each of the four pixels is converted to RGB. In mode 0 it reports the
     * peak luma (tag 3, or Double.MAX_VALUE at 255). Mode 1 gives gamma-encoded means (tag 1).
     * Otherwise it gives linear values via toneCurve, converted to XYZ (tag 2), or left as linear
     * RGB in raw mode (tag 4).
     */
    void processYuvImage(Image img, int mode, double[] params, int offset) {
        final int w = img.getWidth(), h = img.getHeight(),
                w2 = w / 2, h2 = h / 2;
        final Image.Plane[] planes = img.getPlanes();
        final Image.Plane py = planes[0], pu = planes[1], pv = planes[2];
        final ByteBuffer bufferY = py.getBuffer(),
                bufferU = pu.getBuffer(),
                bufferV = pv.getBuffer();
        ((Buffer) bufferY).rewind();
        ((Buffer) bufferU).rewind();
        ((Buffer) bufferV).rewind();
        // U's strides serve for V too, and r is counted in chroma samples, which are one per 2x2
        // luma block.
        final int rowStrideUV = pu.getRowStride(),
                stepUV = pu.getPixelStride(),
                rowStrideY = py.getRowStride(),
                stepY = py.getPixelStride(),
                hw2 = w2 / 2,
                hh2 = h2 / 2,
                r = (int) (Math.min(w2, h2) * ColorMeasurer.sampleRatio);
        final double r2 = r * r;
        int[] rgb = new int[3];
        double[] sums = new double[3];
        int count = 0;
        int v, vMax = 0, y00, y01, y10, y11, cb, cr, span, p, p0;
        for (int y = -r; y < r; y++) {
            span = (int) (Math.sqrt(r2 - (y + 0.5) * (y + 0.5)) + .5);
            // p indexes chroma; p0 is the matching luma sample, two rows and two columns per
            // chroma step.
            p = (hh2 + y) * rowStrideUV + (hw2 - span) * stepUV;
            p0 = (hh2 + y) * rowStrideY * 2 + (hw2 - span) * stepY * 2;
            for (int x = -span; x < span; x++) {
                // Adding 0x100 and masking turns the signed byte into 0 to 255.
                y00 = (bufferY.get(p0) + 0x100) & 0xFF;
                y01 = (bufferY.get(p0 + stepY) + 0x100) & 0xFF;
                y10 = (bufferY.get(p0 + rowStrideY) + 0x100) & 0xFF;
                y11 = (bufferY.get(p0 + rowStrideY + stepY) + 0x100) & 0xFF;
                v = Math.max(Math.max(y00, y01), Math.max(y10, y11));
                if (mode == 0) {
                    if (v >= 255) {
                        params[offset + 2] = Double.MAX_VALUE;
                        params[offset + 1] = Double.MAX_VALUE;
                        params[offset] = Double.MAX_VALUE;
                        params[offset + 3] = 3;
                        return;
                    }
                    if (v >= vMax) vMax = v;
                }
                cb = (bufferU.get(p) + 0x100) & 0xFF;
                cr = (bufferV.get(p) + 0x100) & 0xFF;

                ColorMath.yCbCrToRgb(y00, cb, cr, rgb);
                sums[0] += rgb[0];
                sums[1] += rgb[1];
                sums[2] += rgb[2];

                ColorMath.yCbCrToRgb(y01, cb, cr, rgb);
                sums[0] += rgb[0];
                sums[1] += rgb[1];
                sums[2] += rgb[2];

                ColorMath.yCbCrToRgb(y10, cb, cr, rgb);
                sums[0] += rgb[0];
                sums[1] += rgb[1];
                sums[2] += rgb[2];

                ColorMath.yCbCrToRgb(y11, cb, cr, rgb);
                sums[0] += rgb[0];
                sums[1] += rgb[1];
                sums[2] += rgb[2];

                p += stepUV;
                p0 += stepY * 2;
                // Four luma pixels were added for this chroma sample.
                count += 4;
            }
        }

        if (mode == 0) {
            params[offset] = vMax;
            params[offset + 3] = 3;
            return;
        }

        if (count > 0) {
            sums[0] /= count;
            sums[1] /= count;
            sums[2] /= count;
        }

        // do inverse gamma
        if (mode != 1) {
            // Means are scaled to 0 to 1 and passed through toneCurve, the inverse of the curve
            // set in applyToneSettings, giving linear values.
            sums[0] = toneCurve.map(sums[0] / 255);
            sums[1] = toneCurve.map(sums[1] / 255);
            sums[2] = toneCurve.map(sums[2] / 255);

            if (!rawMode || !rawSupported) {
                ColorMath.applyRgbToXyz(sums);
                params[offset + 3] = 2;
            } else
                params[offset + 3] = 4;

        } else
            params[offset + 3] = 1;

        params[offset] = sums[0];
        params[offset + 1] = sums[1];
        params[offset + 2] = sums[2];
    }

    @Override
    public RggbChannelVector getWhiteBalanceGains() {
        // The gains that are reported, which are not always those applied to the next still
        // (colorGains).
        return appliedGains;
    }

    @Override
    public Measurement getLatestMeasurement() {
        // The snapshot stores references to the current objects, and restoreMeasurement puts them
        // back field for field.
        SavedState state = new SavedState();
        state.correctionTransform = colorTransform;
        state.transformMatrix = appliedTransform;
        state.gains = appliedGains;
        state.correctionGains = colorGains;
        return state;
    }

    @Override
    protected void start() {
        super.start();

        // Open the camera now if the surface already exists, otherwise wait for the listener.
        if (textureView.isAvailable()) {
            openCamera2(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }
    }
}
