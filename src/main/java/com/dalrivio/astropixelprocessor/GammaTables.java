/*
 * Builds two 65536-entry 16-bit lookup tables that map each input level to a curved output level:
 * one piecewise (linear near zero, power law above) and one a single power law. Results sit in
 * static fields, so both getters return null until buildTables runs, and every instance shares the
 * last build.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.image.ShortLookupTable;

public final class GammaTables {

    private static ShortLookupTable srgbTable;
    private static ShortLookupTable gammaTable;

    /**
     * Must be called before either getter; each call rebuilds both tables and replaces the shared
     * fields.
     */
    public void buildTables() {

        srgbTable = buildSrgbTable();
        gammaTable = buildGammaTable();

    }

    public ShortLookupTable getSrgbTable() {

        return srgbTable;

    }

    public ShortLookupTable getGammaTable() {

        return gammaTable;

    }

    private ShortLookupTable buildSrgbTable() {

        int dim = 65536;
        short entry;
        short[] data = new short[dim];
        double invGamma = 1 / 2.4;
        double a = 0.055;
        double b = 1.055;
        double c = 12.92;
        for (int i = 0; i < dim; i++) {
            double x = (double) i / 65535.0f;
            if (x <= 0.00304) {
                x = c * x;
            } else if (x > 0.00304) {
                x = b * power(x, invGamma) - a;
            }
            entry = (short) ((x) * 65535.0f);
            data[i] = entry;
        }
        return new ShortLookupTable(0, data);

    }

    private ShortLookupTable buildGammaTable() {

        int dim = 65536;
        short entry;
        short[] data = new short[dim];
        double invSrgb = 0.454706;
        for (int i = 0; i < dim; i++) {
            double x = (double) i / 65535.0f;
            x = power(x, invSrgb);
            // Input 65535 gives x = 1, power returns exp(0) = 1, and 1 * 65535 cast to short
            // stores -1, the 0xFFFF bit pattern that reads as 65535 unsigned.
            entry = (short) (x * 65535.0f);
            data[i] = entry;
        }
        return new ShortLookupTable(0, data);

    }

    /**
     * Computes x to the power exp as exp(log x * exp); for x = 0 the log is negative infinity, so
     * a positive exponent yields 0.
     */
    private static double power(double x, double exp) {

        return (Math.exp(Math.log(x) * exp));

    }

}
