/*
 * Adapts the signed gamma decode to the scalar mapper interface.
 */
package com.elmera.colorimeter;

class GammaDecodeCurve implements ScalarMapper {

    @Override
    public double map(double d) {
        return ColorMath.gammaDecodeSigned(d);
    }

}
