/*
 * Stand-in for the obfuscated matrix class b.a.a.b_2 of an outside matrix library that is not
 * available here. It holds only the members that ColorimeterCalibration calls and hands the
 * arithmetic to Apache commons-math3.
 */
package b.a.a;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class b_2 {
    final RealMatrix matrix;

    public b_2(int rows, int cols) {
        this(new Array2DRowRealMatrix(rows, cols));
    }

    b_2(RealMatrix matrix) {
        this.matrix = matrix;
    }

    /** Sets the entry at row r, column c. */
    public void g(int r, int c, double value) {
        matrix.setEntry(r, c, value);
    }

    /** Gets the entry at row r, column c. */
    public double b(int r, int c) {
        return matrix.getEntry(r, c);
    }

    /** This matrix transposed, times other. */
    public b_2 h(b_2 other) {
        return new b_2(matrix.transpose().multiply(other.matrix));
    }

    /** The inverse of m transposed times m, the normal matrix of a least squares fit. */
    public static c f(b_2 m) {
        return new c(MatrixUtils.inverse(m.matrix.transpose().multiply(m.matrix)));
    }
}
