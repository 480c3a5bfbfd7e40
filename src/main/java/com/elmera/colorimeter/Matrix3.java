/*
 * Static helpers for 3x3 matrices stored row-major in nine-element arrays (inverse, product and
 * matrix-vector transforms), plus big-endian byte writers, the sRGB encoding curve and a parser
 * that turns dotted numbers into five bytes. ColorMath uses the matrix methods, and the offsets
 * let callers transform a triple inside a larger array.
 */
package com.elmera.colorimeter;

public class Matrix3 {
	public static double encodeSrgbChannel(final double value) {
		// sRGB transfer curve, linear to encoded.
		if (value <= 0.0031308) {
			return 12.92 * value;
		} else {
			return 1.055 * Math.pow(value, 1.0 / 2.4) - 0.055;
		}
	}

	/**
	 * Adjugate divided by the determinant; out must hold nine entries. A singular matrix makes det
	 * 0, so the entries become infinite or NaN rather than throwing.
	 */
	public static void invert(double[] a, double[] out) {
		double det = a[0] * (a[4] * a[8] - a[5] * a[7]) - a[1] * (a[3] * a[8] - a[5] * a[6]) + a[2] * (a[3] * a[7] - a[4] * a[6]);

		out[0] = (a[4] * a[8] - a[5] * a[7]) / det;
		out[3] = -(a[3] * a[8] - a[5] * a[6]) / det;
		out[6] = (a[3] * a[7] - a[4] * a[6]) / det;
		out[1] = -(a[1] * a[8] - a[2] * a[7]) / det;
		out[4] = (a[0] * a[8] - a[2] * a[6]) / det;
		out[7] = -(a[0] * a[7] - a[1] * a[6]) / det;
		out[2] = (a[1] * a[5] - a[2] * a[4]) / det;
		out[5] = -(a[0] * a[5] - a[2] * a[3]) / det;
		out[8] = (a[0] * a[4] - a[1] * a[3]) / det;
	}

	public static double[] inverted(double[] a) {
		double[] result = new double[9];
		invert(a, result);
		return result;
	}

	/**
	 * Stores the raw IEEE 754 bits big-endian in buf[off..off+7].
	 */
	public static void writeDouble(double value, byte buf[], int off) {
		long longValue = Double.doubleToRawLongBits(value);
		writeLong(longValue, buf, off);
	}

	public static void writeFloat(float value, byte buf[], int off) {
		int intValue = Float.floatToRawIntBits(value);
		writeInt(intValue, buf, off);
	}

	/**
	 * Writes the most significant byte first: 0x01020304 becomes 01 02 03 04.
	 */
	public static void writeInt(int value, byte buf[], int off) {
		buf[off++] = (byte) (value >> 24 & 0xff);
		buf[off++] = (byte) (value >> 16 & 0xff);
		buf[off++] = (byte) (value >> 8 & 0xff);
		buf[off++] = (byte) (value & 0xff);
	}

	public static void writeLong(long value, byte buf[], int off) {
		buf[off++] = (byte) (value >> 56 & 0xff);
		buf[off++] = (byte) (value >> 48 & 0xff);
		buf[off++] = (byte) (value >> 40 & 0xff);
		buf[off++] = (byte) (value >> 32 & 0xff);
		buf[off++] = (byte) (value >> 24 & 0xff);
		buf[off++] = (byte) (value >> 16 & 0xff);
		buf[off++] = (byte) (value >> 8 & 0xff);
		buf[off] = (byte) (value & 0xff);
	}

	/**
	 * Row-major product a·b; applied to a vector, b acts first and then a.
	 */
	public static double[] multiply(double[] a, double[] b) {
		return new double[]{
			a[0] * b[0] + a[1] * b[3] + a[2] * b[6], a[0] * b[1] + a[1] * b[4] + a[2] * b[7], a[0] * b[2] + a[1] * b[5] + a[2] * b[8],
			a[3] * b[0] + a[4] * b[3] + a[5] * b[6], a[3] * b[1] + a[4] * b[4] + a[5] * b[7], a[3] * b[2] + a[4] * b[5] + a[5] * b[8],
			a[6] * b[0] + a[7] * b[3] + a[8] * b[6], a[6] * b[1] + a[7] * b[4] + a[8] * b[7], a[6] * b[2] + a[7] * b[5] + a[8] * b[8]
		};
	}

	public static double[] transformVector(double[] m, double[] a) {
		return transformVectorAt(m, a, 0);
	}

	public static double[] transformVectorAt(double[] m, double[] a, int off) {
		return new double[]{
			m[0] * a[off] + m[1] * a[off + 1] + m[2] * a[off + 2],
			m[3] * a[off] + m[4] * a[off + 1] + m[5] * a[off + 2],
			m[6] * a[off] + m[7] * a[off + 1] + m[8] * a[off + 2]
		};
	}

	public static void transformInPlace(double[] m, double[] a) {
		transformInPlaceAt(m, a, 0);
	}

	/**
	 * All three results are computed before any write, because each one reads all three inputs.
	 */
	public static void transformInPlaceAt(double[] m, double[] a, int off) {
		double a0 = m[0] * a[off] + m[1] * a[off + 1] + m[2] * a[off + 2];
		double a1 = m[3] * a[off] + m[4] * a[off + 1] + m[5] * a[off + 2];
		double a2 = m[6] * a[off] + m[7] * a[off + 1] + m[8] * a[off + 2];
		a[off] = a0;
		a[off + 1] = a1;
		a[off + 2] = a2;
	}

	/**
	 * Reads up to five dot-separated decimal fields. Missing fields stay 0, extra ones are
	 * ignored, and each value keeps only its low 8 bits, so "1.2.3" gives {1,2,3,0,0}. An empty
	 * field, as in "1..2", makes Integer.parseInt throw NumberFormatException.
	 */
	public static byte[] parseDotted(String s) {
		byte[] result = new byte[5];
		int start = 0;
		for (int idx = 0; idx < 5; ++idx) {
			int end = s.indexOf('.', start);
			if (end < 0) {
				if (start < s.length()) {
					result[idx] = (byte) Integer.parseInt(s.substring(start));
				}
				break;
			}
			String part = s.substring(start, end);
			result[idx] = (byte) Integer.parseInt(part);
			start = end + 1;
		}
		return result;
	}
}
