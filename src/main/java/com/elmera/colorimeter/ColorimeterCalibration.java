/*
 * Turns a measured white and measured red, green and blue rows into a 3x3 correction matrix, then
 * applies it to triples in a buffer. The constructors and setRow store rows and then call
 * recompute, which rebuilds matrix and the reference flag from all four rows. With only a white
 * row, it builds a white-point adaptation to D65, or no matrix for the shared D65 array itself.
 * With all four rows, it fits a least-squares mapping onto the reference white and primaries.
 */
package com.elmera.colorimeter;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class ColorimeterCalibration {

        /**
         * Only the white row is set, so recompute takes its white-only branch.
         */
        ColorimeterCalibration(double[] white) {
            rows[0] = white;
            recompute();
        }
        /**
         * Keeps the caller's array itself, so setRow later writes into that same array.
         */
        ColorimeterCalibration(double[][] calibration) {
            rows = calibration;
            recompute();
        }

        public void applyMatrix(double[] buf) {
            applyMatrixAt(buf, 0);
        }

        /**
         * When no matrix exists, as for the D65 reference, buf is left unchanged.
         */
        public void applyMatrixAt(double[] buf, int start) {
            final double[] m = getMatrix();
            if (m != null) {
                Matrix3.transformInPlaceAt(m, buf, start);
            }
        }



        public double[] getMatrix() {
            return matrix;
        }

        public double[] getRow(int idx) {
            return rows[idx];
        }

        public double[][] getRows() {
            return rows;
        }

        public boolean hasSpectralRows() {
            return rows[1] != null && rows[1].length >= 6 && rows[2] != null && rows[2].length >= 6 && rows[3] != null && rows[3].length >= 6;
        }

        public boolean hasReferenceRow() {
            return rows[0] != null && rows[0].length >= 6;
        }

        void recompute() {
            if (rows[0] == null || rows[1] == null || rows[2] == null || rows[3] == null) {
                // Identity comparison: only the shared whiteD65 array counts, not an equal
                // copy.
                if (rows[0] == ColorMath.whiteD65) {
                    // Reference white target means identity matrix
                    matrix = null;
                    reference = true;
                } else {
                    reference = false;
                    // Normalises the measured white to a Y of 1; for example, (95, 100, 108)
                    // becomes (0.95, 1, 1.08).
                    double[] measSrc = new double[]{rows[0][0] / rows[0][1], 1, rows[0][2] / rows[0][1]};
                    matrix = ColorMath.adaptationBetween(
                            measSrc,
                            ColorMath.whiteD65);
                }
                return;
            }
            reference = false;
            final RealMatrix meas = new Array2DRowRealMatrix(4, 3);
            // The white row is scaled by 10, as is the reference white below, so it weighs more in
            // the fit than each primary.
            meas.setEntry(0, 0, rows[0][0] * 10);
            meas.setEntry(0, 1, rows[0][1] * 10);
            meas.setEntry(0, 2, rows[0][2] * 10);
            meas.setEntry(1, 0, rows[1][0]);
            meas.setEntry(1, 1, rows[1][1]);
            meas.setEntry(1, 2, rows[1][2]);
            meas.setEntry(2, 0, rows[2][0]);
            meas.setEntry(2, 1, rows[2][1]);
            meas.setEntry(2, 2, rows[2][2]);
            meas.setEntry(3, 0, rows[3][0]);
            meas.setEntry(3, 1, rows[3][1]);
            meas.setEntry(3, 2, rows[3][2]);
            // Least squares in normal-equation form: prod = (MᵀM)⁻¹MᵀR is the 3x3 that best maps
            // the four measured rows onto the four reference rows.
            RealMatrix measi = MatrixUtils.inverse(meas.transpose().multiply(meas));

            final RealMatrix ref = new Array2DRowRealMatrix(4, 3);
            for (int i = 2; i >= 0; --i) {
                ref.setEntry(0, i, 10 * ColorMath.whiteD65[i]);
                ref.setEntry(1, i, ColorMath.redPrimaryXyz[i]);
                ref.setEntry(2, i, ColorMath.greenPrimaryXyz[i]);
                ref.setEntry(3, i, ColorMath.bluePrimaryXyz[i]);
            }
            final RealMatrix prod = measi.multiply(meas.transpose().multiply(ref));

            // Stores prod transposed in row-major order, with each entry multiplied by the
            // measured white's Y, so a Y of 2 doubles every coefficient.
            matrix = new double[9];
            matrix[0] = prod.getEntry(0, 0) * rows[0][1];
            matrix[1] = prod.getEntry(1, 0) * rows[0][1];
            matrix[2] = prod.getEntry(2, 0) * rows[0][1];
            matrix[3] = prod.getEntry(0, 1) * rows[0][1];
            matrix[4] = prod.getEntry(1, 1) * rows[0][1];
            matrix[5] = prod.getEntry(2, 1) * rows[0][1];
            matrix[6] = prod.getEntry(0, 2) * rows[0][1];
            matrix[7] = prod.getEntry(1, 2) * rows[0][1];
            matrix[8] = prod.getEntry(2, 2) * rows[0][1];
        }

        public boolean isReference() {
            return reference;
        }


        /**
         * Any row change rebuilds the matrix at once.
         */
        void setRow(int which, double[] row) {
            rows[which] = row;
            recompute();
        }

        private double[]      matrix;
        private double[][]    rows = new double[4][];
        private boolean reference;
    }
