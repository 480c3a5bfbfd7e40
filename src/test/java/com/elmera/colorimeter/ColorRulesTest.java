/*
 * Checks the colour arithmetic against known values and round trips: Lab and the squared CIEDE2000
 * difference, the signed sRGB curves, YCbCr to RGB with clamping, white-to-white adaptation, 3x3
 * matrix helpers and big-endian writers, the piecewise-linear curve, calibration fits and device
 * record bytes. Every test calls static helpers or builds a calibration directly, with no Android
 * objects involved. Many checks go there and back, as encode then decode or a matrix times its
 * inverse, so a change on either side shows.
 */
package com.elmera.colorimeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * The colour arithmetic the measurements rest on: ColorMath, Matrix3, LinearInterpolator and the
 * reference calibration.
 */
public class ColorRulesTest {
    /**
     * Row-major 3x3 identity, the expected result for a matrix times its inverse and for adapting
     * a white to itself.
     */
    private static final double[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Test
    public void labAndDeltaE2000FollowTheirDefinitions() {
        // Expecting D65 white at L 100 with a and b at 0 ties xyzToLab to D65 as its reference
        // white.
        assertArrayEquals(new double[]{100, 0, 0}, ColorMath.xyzToLab(ColorMath.whiteD65), 1e-9);
        // Sharma, Wu and Dalal's test pairs 1 and 19 (the second crosses the hue wrap); the result
        // is the square of the colour difference.
        assertEquals(2.0425 * 2.0425, ColorMath.deltaE2000(new double[]{50, 2.6772, -79.7751},
                new double[]{50, 0, -82.7485}), 1e-3);
        // The looser tolerance follows from squaring: an error of 0.0001 in a difference near 31.9
        // becomes about 0.0064 in its square.
        assertEquals(31.9030 * 31.9030, ColorMath.deltaE2000(new double[]{50, 2.5, 0},
                new double[]{56, -27, -3}), 1e-2);
    }

    @Test
    public void gammaCurvesMeetAtTheirThresholdAndKeepTheSign() {
        // The linear breakpoint 0.0031308 and the encoded breakpoint 0.04045 map onto each other,
        // so the two segments of each curve meet without a jump.
        assertEquals(0.04045, ColorMath.gammaEncodeSigned(0.0031308), 1e-5);
        assertEquals(0.0031308, ColorMath.gammaDecodeSigned(0.04045), 1e-6);
        assertEquals(0.5, ColorMath.gammaDecodeSigned(ColorMath.gammaEncodeSigned(0.5)), 1e-12);
        // A delta of 0 requires negative input to be mirrored exactly, not clamped to zero.
        assertEquals(-ColorMath.gammaDecodeSigned(0.5), ColorMath.gammaDecodeSigned(-0.5), 0);
        assertEquals(1.0, ColorMath.srgbByteToLinear(255), 1e-12);
    }

    @Test
    public void yCbCrToRgbClampsAndRounds() {
        int[] rgb = new int[3];
        // With Cb and Cr both at 255 the red and blue results clamp at 255 while green falls to
        // 121; all zeros clamp red and blue at 0 and leave green at 135.
        ColorMath.yCbCrToRgb(255, 255, 255, rgb);
        assertArrayEquals(new int[]{255, 121, 255}, rgb);
        ColorMath.yCbCrToRgb(0, 0, 0, rgb);
        assertArrayEquals(new int[]{0, 135, 0}, rgb);
        // Chroma of 128 is neutral, so luma 100 comes back as grey 100, 100, 100.
        ColorMath.yCbCrToRgb(100, 128, 128, rgb);
        assertArrayEquals(new int[]{100, 100, 100}, rgb);
    }

    @Test
    public void bradfordAdaptationMapsOneWhiteOntoTheOther() {
        // adaptationBetween(source, target) must carry the source white exactly onto the target
        // white, and give the identity when both are the same.
        double[] d50ToD65 = ColorMath.adaptationBetween(ColorMath.whiteD50, ColorMath.whiteD65);
        assertArrayEquals(ColorMath.whiteD65, Matrix3.transformVector(d50ToD65, ColorMath.whiteD50), 1e-9);
        assertArrayEquals(ColorMath.whiteD65, Matrix3.transformVector(ColorMath.bradfordD55ToD65, ColorMath.whiteD55), 1e-9);
        assertArrayEquals(IDENTITY, ColorMath.adaptationBetween(ColorMath.whiteD65, ColorMath.whiteD65), 1e-12);
    }

    @Test
    public void matrixInverseAndBigEndianWriters() {
        double[] m = {2, 1, 0, 0, 3, 1, 1, 0, 4};
        assertArrayEquals(IDENTITY, Matrix3.multiply(m, Matrix3.inverted(m)), 1e-12);
        // Row sums of m are 3, 4 and 5, so transformVector treats m as row-major.
        assertArrayEquals(new double[]{3, 4, 5}, Matrix3.transformVector(m, new double[]{1, 1, 1}), 0);
        byte[] buf = new byte[13];
        // writeInt fills bytes 0 to 3 and writeLong bytes 4 to 11, most significant first; byte 12
        // is never written and stays 0.
        Matrix3.writeInt(0x01020304, buf, 0);
        Matrix3.writeLong(0x05060708090A0B0CL, buf, 4);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0}, buf);
        // 1.0 as an IEEE 754 double has the bit pattern 3FF0 followed by zeros, written
        // big-endian.
        Matrix3.writeDouble(1.0, buf, 0);
        assertArrayEquals(new byte[]{0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(buf, 8));
    }

    @Test
    public void linearInterpolatorInterpolatesBetweenKnotsAndClamps() {
        // Pairs are (y, x): the knots are x 0, 10, 20 with y 0, 1, 3.
        LinearInterpolator curve = new LinearInterpolator(new float[]{0, 0, 1, 10, 3, 20});
        // 5 lies halfway between x 0 and 10, giving 0.5; 15 lies halfway between 10 and 20, giving
        // 1 plus half of 2; inputs past either end take the end knot's y.
        assertEquals(0.5, curve.map(5), 1e-12);
        assertEquals(2.0, curve.map(15), 1e-12);
        assertEquals(1.0, curve.map(10), 0);
        assertEquals(0.0, curve.map(-5), 0);
        assertEquals(3.0, curve.map(25), 0);
    }

    @Test
    public void whiteOnlyCalibrationAdaptsToD65() {
        // A white row that is not the shared D65 array makes the calibration fit a matrix, which
        // must carry that white's own chromaticity onto D65.
        ColorimeterCalibration calibration = new ColorimeterCalibration(new double[]{96.422, 100, 82.521});
        assertFalse(calibration.isReference());
        double[] white = {0.96422, 1, 0.82521};
        calibration.applyMatrix(white);
        assertArrayEquals(ColorMath.whiteD65, white, 1e-6);

        ColorimeterCalibration reference = new ColorimeterCalibration(ColorMath.whiteD65);
        // Only the shared D65 array itself counts as the reference, and then no matrix is built.
        assertTrue(reference.isReference());
        assertNull(reference.getMatrix());
        // An equal copy is not the shared D65 array: it adapts, by the identity.
        ColorimeterCalibration copy = new ColorimeterCalibration(ColorMath.whiteD65.clone());
        assertFalse(copy.isReference());
        assertArrayEquals(IDENTITY, copy.getMatrix(), 1e-12);
    }

    @Test
    public void fourReferenceRowsRecoverTheCameraMatrix() {
        // A camera whose readings become XYZ through m: each reference is read as m⁻¹ times its XYZ.
        double[] m = {0.9, 0.2, 0.1, 0.3, 1.1, -0.1, 0.05, -0.2, 1.3};
        double[] inverse = Matrix3.inverted(m);
        double[][] rows = {
                Matrix3.transformVector(inverse, ColorMath.whiteD65),
                Matrix3.transformVector(inverse, ColorMath.redPrimaryXyz),
                Matrix3.transformVector(inverse, ColorMath.greenPrimaryXyz),
                Matrix3.transformVector(inverse, ColorMath.bluePrimaryXyz)};
        double whiteY = rows[0][1];
        // Rows are m inverse times each primary's XYZ, so fitting them must rebuild m, to a
        // tolerance of 1e-9 per element.
        ColorimeterCalibration calibration = new ColorimeterCalibration(rows);
        assertNotNull(calibration.getMatrix());
        // The fitted matrix is m, scaled by the Y the white was read at.
        for (int i = 0; i < 9; i++) {
            assertEquals(m[i] * whiteY, calibration.getMatrix()[i], 1e-9);
        }
    }

    @Test
    public void deviceRecordBytesAndVersionOrder() {
        // The record is read from offset 1 of a 65-byte packet, where the protocol's type byte
        // would sit at 0; its 64-byte encoding keeps the first 16 label characters and a mode of
        // -1 as a signed byte.
        DeviceRecord record = new DeviceRecord(new byte[]{2, 1, 0, 0, 7}, "A label longer than sixteen", (byte) 1, (byte) -1, (byte) 3);
        byte[] packet = new byte[65];
        System.arraycopy(record.toBytes(), 0, packet, 1, 64);
        DeviceRecord read = DeviceRecord.fromBytes(packet, 1);
        assertArrayEquals(record.version, read.version);
        assertEquals("A label longer t", read.label);
        assertEquals(1, read.calibrationType);
        assertEquals(-1, read.mode);
        assertEquals(3, read.cameraMode);
        // A short label comes back as written, without the padding that fills its field.
        assertEquals("Pad", DeviceRecord.fromBytes(new DeviceRecord(new byte[5], "Pad", (byte) 0, (byte) 0, (byte) 0).toBytes(), 0).label);

        byte[] minimum = {2, 1, 0, 0, 0};
        // Versions compare part by part from the first: 2.0.9.9.9 is below 2.1.0.0.0 because the
        // second part decides, an equal version is not below, and a larger last part is not below.
        assertTrue(new DeviceRecord(new byte[]{2, 0, 9, 9, 9}, "", (byte) 0, (byte) 0, (byte) 0).isVersionBelow(minimum));
        assertFalse(new DeviceRecord(minimum.clone(), "", (byte) 0, (byte) 0, (byte) 0).isVersionBelow(minimum));
        assertFalse(new DeviceRecord(new byte[]{2, 1, 0, 0, 1}, "", (byte) 0, (byte) 0, (byte) 0).isVersionBelow(minimum));
        // Bytes compare signed: 0x80 sorts below 2.
        assertTrue(new DeviceRecord(new byte[]{(byte) 0x80, 1, 0, 0, 0}, "", (byte) 0, (byte) 0, (byte) 0).isVersionBelow(minimum));
    }
}
