/*
 * Color conversions built on Matrix3, with 3x3 matrices stored row-major: sRGB gamma curves,
 * linear RGB to and from XYZ, XYZ to CIELAB against whiteD65, a CIEDE2000 difference, Bradford
 * chromatic adaptation, and YCbCr to 8-bit RGB. Static fields initialize in textual order before
 * the static block runs, so every constant that a later initializer reads is declared above it.
 */
package com.elmera.colorimeter;

public class ColorMath {
	/**
	 * Row-major Bradford matrix M; Matrix3 computes M·XYZ as cone responses (LMS).
	 */
	public static final double[] bradfordMatrix = new double[]{
		0.8951, 0.2664, -0.1614, -0.7502, 1.7135, 0.0367, 0.0389, -0.0685, 1.0296};

	public static final double[] bradfordInverse = Matrix3.inverted(bradfordMatrix);

	public static final double[] whiteD50 = new double[]{0.96422, 1.0, 0.82521};
	public static final double[] whiteD65 = new double[]{0.95047, 1.0, 1.08883};
	public static final double[] whiteD55 = new double[]{0.95682, 1.0, 0.92149};
	public static final double[] labNeutral = new double[]{100.0, 0.0, 0.0};
	public static final double[] redPrimaryXyz = new double[]{0.4124, 0.2126, 0.0193};
	public static final double[] greenPrimaryXyz = new double[]{0.3576, 0.7152, 0.1192};
	public static final double[] bluePrimaryXyz = new double[]{0.1805, 0.0722, 0.9505};
	/**
	 * Computed at class load, so whiteD65 must already be set above.
	 */
	public static final double[] redLab = xyzToLab(redPrimaryXyz);
	public static final double[] greenLab = xyzToLab(greenPrimaryXyz);
	public static final double[] blueLab = xyzToLab(bluePrimaryXyz);
	public static final double[] whiteIlluminantA = new double[]{1.0985, 1.0, 0.35585};
	public static final double[] whiteD93 = new double[]{0.99186, 1.0, 0.67393};

	/**
	 * xyToXyz(0.44018, 0.40329) gives X ≈ 1.0915, Y = 1, Z ≈ 0.3881.
	 */
	public static final double[] whiteFromChromaticity = ColorMath.xyToXyz(0.44018, 0.40329);

	public static final double[] bradfordD55ToD65;

	/**
	 * Rows hold X, Y and Z weights, so the columns equal the red, green and blue primary XYZ
	 * values, and RGB (1,0,0) maps to redPrimaryXyz. xyzToRgbMatrix stays its inverse only if both
	 * are set together.
	 */
	public static double[] rgbToXyzMatrix;
	public static double[] xyzToRgbMatrix;

	public static void applyRgbToXyzAt(final double[] a, int off) {
		Matrix3.transformInPlaceAt(rgbToXyzMatrix, a, off);
	}

	public static void applyRgbToXyz(final double[] a) {
		Matrix3.transformInPlace(rgbToXyzMatrix, a);
	}

	public static void applyXyzToRgb(final double[] a) {
		Matrix3.transformInPlace(xyzToRgbMatrix, a);
	}

	static double square(double x) {
		return x * x;
	}

	static double cosDegrees(double x) {
		return Math.cos(x * Math.PI / 180);
	}

	static double sinDegrees(double x) {
		return Math.sin(x * Math.PI / 180);
	}

	/**
	 * Chroma comes from sqrt(a²+b²). The result sums the weighted squared terms with no final
	 * square root, so it is the squared CIEDE2000 difference.
	 */
	public static double deltaE2000(final double[] lab1, final double[] lab2) {
		return ciede2000Core(lab1[0], Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]), lab1[1], lab1[2], lab2[0],
			Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]), lab2[1], lab2[2]);
	}

	private static double ciede2000Core(final double L1, final double C1, final double a1, final double b1, final double L2, final double C2, final double a2,
		final double b2) {
		final double C7 = Math.pow(25.0, 7.0);
		final double Cbar7 = Math.pow((C1 + C2) / 2.0, 7.0);
		final double Lbar = (L1 + L2) / 2;

		// Scale for a*: 1.5 at zero mean chroma, about 1.146 at mean chroma 25, nearing 1.0 for
		// high chroma.
		final double ratio7 = 1.5 - Math.sqrt(Cbar7 / (Cbar7 + C7)) / 2.0;
		final double aprime1 = a1 * ratio7;
		final double aprime2 = a2 * ratio7;
		final double Cprime1 = Math.sqrt(aprime1 * aprime1 + b1 * b1);
		final double Cprime2 = Math.sqrt(aprime2 * aprime2 + b2 * b2);
		final double Cbarprime = (Cprime1 + Cprime2) / 2.0;
		final double ΔCprime = Cprime2 - Cprime1;

		double hbarprime;
		double hprime1;
		// Zero chroma has no hue, so it gets 0; otherwise atan2 gives degrees, moved into [0,
		// 360).
		if (Cprime1 == 0) {
			hprime1 = 0;
		} else {
			hprime1 = Math.atan2(b1, aprime1) * 180.0 / Math.PI;
			if (hprime1 < 0) {
				hprime1 += 360.0;
			}
		}
		double hprime2;
		if (Cprime2 == 0) {
			hprime2 = 0;
		} else {
			hprime2 = Math.atan2(b2, aprime2) * 180.0 / Math.PI;
			if (hprime2 < 0) {
				hprime2 += 360.0;
			}
		}
		// An achromatic color's hue is ignored when forming the mean hue.
		if (Cprime1 == 0) {
			hbarprime = hprime2;
		} else if (Cprime2 == 0) {
			hbarprime = hprime1;
		} else {
			hbarprime = (hprime2 + hprime1) / 2.0;
		}
		double ΔH2;
		// Differences over 180 degrees go the short way round: h1=350, h2=10 gives ΔH2 = 20 and a
		// mean hue of 180 + 180 = 360.
		if (Math
			.abs(hprime2 - hprime1) <= 180.0) {
			ΔH2 = hprime2 - hprime1;
		} else if (hprime2 - hprime1 > 180.0) {
			ΔH2 = hprime2 - hprime1 - 360.0;
			hbarprime += 180.0;
		} else {
			ΔH2 = hprime2 - hprime1 + 360.0;
			hbarprime += 180.0;
		}
		final double ΔHprime = 2.0 * Math.sqrt(Cprime1 * Cprime2) * sinDegrees(ΔH2 / 2.0);
		final double Lbarprime = Lbar;

		final double T = 1 - (0.17 * cosDegrees(hbarprime - 30.0)) + (0.24 * cosDegrees(2 * hbarprime)) + (0.32 * cosDegrees(3.0 * hbarprime + 6.0))
			- (0.2 * cosDegrees((4 * hbarprime) - 63));
		final double Sl = 1 + (0.015 * square(Lbarprime - 50.0)) / Math.sqrt(20.0 + square(Lbarprime - 50.0));
		final double Sc = (1 + (0.045 * Cbarprime));
		final double Sh = (1 + (0.015 * Cbarprime * T));

		// Rotation term; its sine argument peaks at 60 degrees when the mean hue is 275.
		final double Rt = -2 * Math.sqrt(Math.pow((Cbarprime), 7) / (Math.pow(Cbarprime, 7) + C7)) * sinDegrees(
			60.0 * Math.exp(-square((hbarprime - 275.0) / 25.0)));

		final double kL = 1;
		final double kC = 1;
		final double kH = 1;

		return square((L2 - L1) / kL / Sl) + square(ΔCprime / kC / Sc) + square(ΔHprime / kH / Sh) + (Rt * (ΔHprime / kH / Sh) * (ΔCprime / kC / Sc));
	}

	/**
	 * 255 gives 1.0; 10 gives 0.0392, which is under 0.04045, so the result is 0.0392/12.92 ≈
	 * 0.00304.
	 */
	public static double srgbByteToLinear(final double x) {
		return gammaDecodeSigned(x / 255.0);
	}

	/**
	 * Returns M⁻¹·D·M, where D holds the to/from cone-response ratios and step1 is D·M, each row
	 * of M scaled by one ratio. This maps the from white to the to white. A zero fromLms component
	 * divides by zero.
	 */
	public static double[] chromaticAdaptation(final double[] from, int off1, final double[] to, int off2) {
		final double[] ma = bradfordMatrix;

		final double[] fromLms = Matrix3.transformVectorAt(ma, from, off1);
		final double[] toLms = Matrix3.transformVectorAt(ma, to, off2);

		final double[] lmsDiag = new double[]{toLms[0] / fromLms[0], toLms[1] / fromLms[1], toLms[2] / fromLms[2]};
		final double[] step1 = new double[]{ma[0] * lmsDiag[0], ma[1] * lmsDiag[0], ma[2] * lmsDiag[0], ma[3] * lmsDiag[1], ma[4] * lmsDiag[1], ma[5] * lmsDiag[1],
			ma[6] * lmsDiag[2], ma[7] * lmsDiag[2], ma[8] * lmsDiag[2]};

		return Matrix3.multiply(bradfordInverse, step1);
	}

	public static double[] adaptationBetween(final double[] a, final double[] b) {
		return chromaticAdaptation(a, 0, b, 0);
	}

	/**
	 * Always relative to whiteD65: that white gives L = 100, a = b = 0, matching labNeutral.
	 */
	public static double[] xyzToLab(final double[] a) {
		final double fY = labTransform(a[1] / whiteD65[1]);
		final double fX = labTransform(a[0] / whiteD65[0]);
		final double fZ = labTransform(a[2] / whiteD65[2]);
		final double L = (116 * fY) - 16;
		final double aStar = (500 * (fX - fY));
		final double bStar = (200 * (fY - fZ));

		return new double[]{L, aStar, bStar};
	}

	private static double[] xyToXyz(final double x, final double y) {
		return new double[]{x / y, 1.0, (1.0 - x - y) / y};
	}

	/**
	 * Negative inputs are mirrored, so out-of-gamut values keep their sign.
	 */
	public static double gammaEncodeSigned(final double value) {
		if (value >= 0.0) {
			return gammaEncode(value);
		}
		return -gammaEncode(-value);
	}

	public static double gammaDecodeSigned(final double value) {
		if (value >= 0.0) {
			return gammaDecode(value);
		}
		return -gammaDecode(-value);
	}

	private static double gammaEncode(final double value) {
		if (value <= 0.0031308) {
			return 12.92 * value;
		}
		return 1.055 * Math.pow(value, 1.0 / 2.4) - 0.055;
	}

	private static double gammaDecode(final double value) {
		if (value <= 0.04045) {
			return value / 12.92;
		}
		return Math.pow((value + 0.055) / 1.055, 2.4);
	}

	/**
	 * Cube root above (6/29)³ ≈ 0.008856 and linear below; at the threshold both pieces give 6/29,
	 * as 2/29 + 4/29.
	 */
	public static double labTransform(final double value) {
		final double threshold = 6.0 / 29.0;
		if (value > threshold * threshold * threshold) {
			return Math.pow(value, 1.0 / 3.0);
		}

		return value / 3.0 / (threshold * threshold) + (4.0 / 29.0);
	}

	static {
		// Runs after all field initializers, so both white points are already set.
		bradfordD55ToD65 = adaptationBetween(whiteD55, whiteD65);
		rgbToXyzMatrix = new double[]{0.4124, 0.3576, 0.1805, 0.2126, 0.7152, 0.0722, 0.0193, 0.1192, 0.9505};
		xyzToRgbMatrix = Matrix3.inverted(rgbToXyzMatrix);
	}

	/**
	 * Chroma is centered at 128 and luma is used unshifted; each channel is clamped to 0..255 and
	 * rounded half up. For example, y=200, cr=255 gives r ≈ 378, clamped to 255.
	 */
	public static void yCbCrToRgb(final int y, final int cb, final int cr, final int[] out) {
		final int cbShifted = cb - 128;
		final int crShifted = cr - 128;
		double r = y + 1.402 * crShifted;
		if (r <= 0.0) {
			out[0] = 0;
		} else if (r >= 0xff) {
			out[0] = 0xff;
		} else {
			out[0] = (int) (r + 0.5);
		}
		double g = y - 0.34414 * cbShifted - 0.71414 * crShifted;
		if (g <= 0.0) {
			out[1] = 0;
		} else if (g >= 0xff) {
			out[1] = 0xff;
		} else {
			out[1] = (int) (g + 0.5);
		}
		double b = y + 1.772 * cbShifted;
		if (b <= 0.0) {
			out[2] = 0;
		} else if (b >= 0xff) {
			out[2] = 0xff;
		} else {
			out[2] = (int) (b + 0.5);
		}
	}
}
