/*
 * Stand-in for the obfuscated class b.a.a.c of an outside matrix library that is not available
 * here: the inverted normal matrix that b_2.f gives. Only the member that ColorimeterCalibration
 * calls; commons-math3 does the arithmetic.
 */
package b.a.a;

import org.apache.commons.math3.linear.RealMatrix;

public class c {
    private final RealMatrix inverse;

    c(RealMatrix inverse) {
        this.inverse = inverse;
    }

    /** The held inverse times x. */
    public b_2 g(b_2 x) {
        return new b_2(inverse.multiply(x.matrix));
    }
}
