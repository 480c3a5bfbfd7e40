/*
 * Builds a natural cubic spline through ascending knots and evaluates it. The constructor solves a
 * tridiagonal system for each knot's quadratic coefficient b, which is zero at both ends, then
 * derives the linear c and cubic d of each segment. interpolate finds the segment by binary search
 * and extrapolates linearly past the ends.
 */
package com.elmera.colorimeter;

import java.util.Arrays;

public class CubicSpline {
	double[] xs;
	double[] ys;
	double[] b;
	double[] c;
	double[] d;

	/**
	 * xs must be strictly ascending with at least four entries: equal neighbours make h zero, and
	 * fewer than four leave l empty, so solve's l[0] fails.
	 */
	CubicSpline(final double[] xs, final double[] ys) {
		this.xs = new double[xs.length];
		this.ys = new double[ys.length];
		this.b = new double[xs.length];
		this.c = new double[xs.length];
		this.d = new double[xs.length - 1];

		for (int i = xs.length - 1; i >= 0; --i) {
			this.xs[i] = xs[i];
			this.ys[i] = ys[i];
		}

		final double[] h = new double[xs.length - 1];
		final double[] ydiff = new double[xs.length - 1];
		for (int i = xs.length - 2; i >= 0; --i) {
			h[i] = xs[i + 1] - xs[i];
			ydiff[i] = (ys[i + 1] - ys[i]) / h[i];
		}
		final double[] diag = new double[xs.length - 2];
		final double[] rhs = new double[xs.length - 2];
		// Interior equations are divided by 6: the diagonal is (h[i-1]+h[i])/3, the off-diagonals
		// are h/6, and the right side is half the slope change.
		for (int i = xs.length - 2; i > 0; --i) {
			diag[i - 1] = (xs[i + 1] - xs[i - 1]) / 3.0;
			rhs[i - 1] = (ydiff[i] - ydiff[i - 1]) / 2.0;
		}

		final double[] l = new double[xs.length - 3];
		final double[] t = new double[xs.length - 3];
		for (int i = xs.length - 3; i > 0; --i) {
			t[i - 1] = l[i - 1] = h[i] / 6.0;
		}

		solve(xs.length - 2, l, diag, t, this.b, rhs);
		// solve fills b[0..n-3] for the interior knots; shifting up by one aligns b[i] with knot
		// i.
		for (int i = xs.length - 2; i > 0; --i) {
			this.b[i] = this.b[i - 1];
		}
		this.b[xs.length - 1] = 0.0;
		this.b[0] = 0.0;

		for (int i = xs.length - 2; i >= 0; --i) {
			this.d[i] = (this.b[i + 1] - this.b[i]) / 3.0 / h[i];
			this.c[i] = ydiff[i] - (this.b[i + 1] + 2.0 * this.b[i]) * h[i] / 3.0;
		}
		// Slope at the last knot, c + 2bh + 3dh², used for extrapolating to the right.
		this.c[xs.length - 1] = (3.0 * this.d[xs.length - 2] * h[xs.length - 2] + 2.0 * this.b[xs.length - 2]) * h[xs.length - 2] + this.c[xs.length - 2];
	}

	/**
	 * Thomas algorithm that overwrites l and rhs with the forward sweep. The last row sits outside
	 * the loop because l has only n-1 entries.
	 */
	private static void solve(final int n, final double[] l, final double[] c, final double[] t, final double[] u, final double[] rhs) {
		l[0] = l[0] / c[0];
		rhs[0] = rhs[0] / c[0];
		int i;
		for (i = 1; i < n - 1; ++i) {
			final double r = c[i] - l[i - 1] * t[i - 1];
			l[i] = l[i] / r;
			rhs[i] = (rhs[i] - rhs[i - 1] * t[i - 1]) / r;
		}
		rhs[i] = (rhs[i] - rhs[i - 1] * t[i - 1]) / (c[i] - l[i - 1] * t[i - 1]);

		u[n - 1] = rhs[n - 1];

		for (i = n - 2; i >= 0; --i) {
			u[i] = rhs[i] - l[i] * u[i + 1];
		}
	}

	public double interpolate(final double xi) {
		// The segment start is the insertion point minus 1: with xs={0,1,2,3}, xi=1.5 returns -3,
		// giving insertion point 2, segment 1 and w = 0.5. An exact hit uses the segment that ends
		// there.
		int index = Arrays.binarySearch(this.xs, xi);
		if (index < 0) {
			index = -index - 1;
		}
		--index;
		if (index < 0) {
			return this.ys[0] + (xi - this.xs[0]) * this.c[0];
		}
		final double w = xi - this.xs[index];
		if (index >= this.d.length) {
			return this.ys[index] + w * this.c[index];
		}
		return this.ys[index] + (this.c[index] + (this.b[index] + this.d[index] * w) * w) * w;
	}
}
