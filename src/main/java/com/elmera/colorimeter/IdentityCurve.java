/*
 * ScalarMapper that returns its input unchanged.
 */
package com.elmera.colorimeter;

class IdentityCurve implements ScalarMapper {
	@Override
	public double map(double d) {
		return d;
	}
}
