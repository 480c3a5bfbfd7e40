/*
 * ScalarMapper that raises its input to a fixed exponent; for example, 0.25 with exponent 0.5
 * gives 0.5.
 */
package com.elmera.colorimeter;

class PowerCurve implements ScalarMapper {
	final double exponent;

	public PowerCurve(final double exponent) {
		this.exponent = exponent;
	}

	@Override
	public double map(final double value) {
		return Math.pow(value, this.exponent);
	}
}
