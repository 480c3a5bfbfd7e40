/*
 * Extends CameraMeasurer for the camera2 API by picking the sensor region and target level from
 * whether raw capture is both supported and selected. Both capture methods run measureWithExposure
 * and then clear the two sample lists. Only measureExposure adopts the applied transform and gains
 * as the active colour settings. The base transform comes from computeColorMatrix with the
 * alternative raw flag, or is null without raw support.
 */
package com.elmera.colorimeter;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothSocket;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;

import java.util.ArrayList;

@TargetApi(21)
public class Camera2Calibration extends CameraMeasurer {

    private ArrayList<Float> samples = new ArrayList<Float>();
    private ArrayList<Float> referenceSamples = new ArrayList<Float>();
    private boolean alternativeRaw;

    public Camera2Calibration(CalibrateActivity activity, double[][] referenceValues, RggbChannelVector gains,
                              ColorSpaceTransform transform, boolean rawMode, boolean alternativeRaw) {
        super(activity, referenceValues, gains, transform, rawMode);
        this.alternativeRaw = alternativeRaw;
    }

    @Override
    protected int[] getRawFormats() {
        return new int[] { ImageFormat.RAW_SENSOR };
    }

    @Override
    public synchronized void startCapture() {
        if (exposureRange == null) {
            return;
        }
        // Without raw, region 3 and a target of 255 are used; with raw, region 0 and the sensor
        // white level. The exposure aim is half the target, so 255 gives 127.
        int region;
        int targetLevel;
        if (!rawSupported || !rawMode) {
            region = 3;
            targetLevel = 255;
        } else {
            region = 0;
            targetLevel = whiteLevel;
        }
        measureWithExposure(targetLevel / 2, targetLevel, region, null, null);
        samples.clear();
        referenceSamples.clear();
    }

    @Override
    public synchronized double[] measureExposure(BluetoothSocket socket, final boolean[] abort) {
        if (exposureRange == null) {
            return new double[2];
        }
        final int region;
        final int targetLevel;
        final int exposureLevel;
        if (!rawSupported || !rawMode) {
            region = 3;
            targetLevel = 255;
            exposureLevel = 250;
        } else {
            region = 0;
            targetLevel = whiteLevel;
            // Non-raw aims at 250 of 255; raw aims at 240/255 of the white level, so a white level
            // of 1023 gives 1023 * 240 / 255 = 962 in integer maths.
            exposureLevel = targetLevel * 240 / 255;
        }
        double[] measured = measureWithExposure(exposureLevel, targetLevel, region, socket, abort);
        colorTransform = appliedTransform;
        colorGains = appliedGains;
        samples.clear();
        referenceSamples.clear();
        return measured;
    }

    @Override
    protected void setAlternativeRaw(boolean alternativeRaw) {
        // getBaseTransform passes the alternative raw setting to computeColorMatrix.
        this.alternativeRaw = alternativeRaw;
    }

    @Override
    protected double[] getBaseTransform() {
        if (!rawSupported) {
            return null;
        }
        return computeColorMatrix(alternativeRaw);
    }
}
