/*
 * Piecewise-linear ScalarMapper over ascending knots, clamped to the end values outside them.
 */
package com.elmera.colorimeter;

import java.util.Arrays;

class LinearInterpolator implements ScalarMapper {
	protected final double[] ys;
	protected final double[] xs;

	/**
	 * param holds interleaved pairs with y first, then x; an odd trailing element is dropped.
	 */
	LinearInterpolator(final float[] param) {
		this.ys = new double[param.length / 2];
		this.xs = new double[this.ys.length];
		for (int i = 0, i2 = 0; i < this.ys.length; ++i) {
			this.ys[i] = param[i2++];
			this.xs[i] = param[i2++];
		}
	}

	@Override
	public double map(final double x) {
		int index = Arrays.binarySearch(this.xs, x);
		if (index >= 0) {
			return this.ys[index];
		}

		// Turns binarySearch's -(insertion)-1 into insertion-1, the segment start: with xs={0,10}
		// and ys={0,100}, x=2.5 gives segment 0 and the value 25.
		index += 1;
		index = -index - 1;
		if (index < 0) {
			return this.ys[0];
		}
		if (index >= this.xs.length - 1) {
			return this.ys[this.xs.length - 1];
		}

		return this.ys[index] + (x - this.xs[index]) / (this.xs[index + 1] - this.xs[index]) * (this.ys[index + 1] - this.ys[index]);
	}
}
