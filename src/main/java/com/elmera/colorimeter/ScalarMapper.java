package com.elmera.colorimeter;

/**
 * A scalar mapper is a simple pure function which maps a double to another double in an
 * implementation specific manner.
 *
 */
interface ScalarMapper {

    /**
     * Maps specified double to another double.
     */
    double map(double d);

}
