/*
 * Fills one half-open block of output rows for a MitchellNetravaliResamplerWorker, reading the
 * owner's kernel table, source samples and transforms directly. For each output pixel it maps the
 * pixel coordinates to a source position. It writes zero when that position falls outside the
 * source or, for one transform type, fails a round trip. Otherwise it forms a renormalised
 * separable weighted sum over a kernelSize square of edge-clamped source pixels. The constructor
 * flag chooses between the first transform for every band and one transform per band. Each
 * finished row is written to the owner's raster band by band.
 */
package unnamed;

import javax.swing.SwingWorker;

class MitchellNetravaliRowWorker extends SwingWorker {
    final MitchellNetravaliResamplerWorker owner;
    int startRow;
    int endRow;
    double maxValue;
    /**
     * Holds the owner's per-band flag, not owner.clampOutput. When false, transforms[0] serves
     * every band; when true, band i uses transforms[i] and inverseTransforms[i].
     */
    boolean clampOutput;
    
    MitchellNetravaliRowWorker(MitchellNetravaliResamplerWorker owner, int startRow, int endRow, double maxValue, boolean clampOutput) {
        this.owner = owner;
        this.clampOutput = clampOutput;
        this.startRow = startRow;
        this.endRow = endRow;
        // With 1000 rows on 8 workers, the last block 882..1008 becomes 882..1000; a block
        // starting at or past outputHeight yields no rows.
        if (this.endRow > owner.outputHeight) { this.endRow = owner.outputHeight; }
        this.maxValue = maxValue;
    }
    
    
    protected Void processRows() {
        if (isCancelled()) { return null; }
        setProgress(Math.min(0 + 5, 100));
        // Scratch arrays allocated once per worker and reused for every pixel; x2, x3 and x4 are
        // passed into every CoordinateTransforms call.
        double[] pixelPos = new double[2];
        double[] sPixelPos = new double[2];
        double[] x2 = new double[3];
        double[] x3 = new double[3];
        double[] x4 = new double[2];
        
        // Column 0 holds each tap's source x, column 1 its source y.
        int[][] pixelLocs = new int[owner.kernelSize][2];
        double[][] pixelValues = new double[owner.kernelSize][owner.kernelSize];
        double weightedSum;
        double sumWeights;
        double maxKT = 0;
        double minKT = Double.MAX_VALUE;
        // One output row per band, overwritten pixel by pixel and copied to the raster at the end
        // of each row.
        double[][] polyPixels = new double[owner.bandCount][owner.outputWidth];
        if (!clampOutput) {
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.outputWidth; x++) {
                    if (isCancelled()) { return null; }
                    pixelPos[0] = x;
                    pixelPos[1] = y;
                    // Kept for the round-trip comparison, because projectPoint overwrites
                    // pixelPos.
                    int initialX = (int)Math.round(pixelPos[0]);
                    int initialY = (int)Math.round(pixelPos[1]);
                    CoordinateTransforms.unprojectPoint(owner.transforms[0], pixelPos, sPixelPos, owner.projectionType, owner.calibrationA, owner.calibrationB, owner.calibrationC, owner.transformParams, owner.forwardParams, x2, x3, x4);
                    // Bounds are inclusive, 0..width-1 and 0..height-1; outside them every band of
                    // this pixel is zero.
                    if (!(sPixelPos[0] >= 0 && sPixelPos[0] <= owner.sourceWidth - 1 && sPixelPos[1] >= 0 && sPixelPos[1] <= owner.sourceHeight - 1)) {
                        for (int i = 0; i < owner.bandCount; i++) { polyPixels[i][x] = 0; }
                        continue;
                    }
                    // reject source points whose round trip does not land on the same output pixel
                    boolean isFiniteProjective = true;
                    // Only this transform type is round-tripped; other types are accepted once in
                    // bounds.
                    if ( ((String)owner.transforms[0][0]).equals("calibratedProjective radialUndistortion undistortionTransformation") ) {
                        double saveS0 = sPixelPos[0];
                        double saveS1 = sPixelPos[1];
                        // Projects the source point back into pixelPos; landing on a different
                        // rounded output pixel zeroes this pixel in all bands.
                        CoordinateTransforms.projectPoint(owner.inverseTransforms[0], sPixelPos, pixelPos, owner.projectionType, owner.calibrationA,  owner.calibrationB, owner.calibrationC, owner.inverseParams, x2, x3, x4, false);
                        int im0_x = (int)Math.round(pixelPos[0]);
                        int im0_y = (int)Math.round(pixelPos[1]);
                        if (initialX == im0_x && initialY == im0_y) {
                            // Sampling continues from the saved copy, so nothing projectPoint
                            // wrote into its arguments can move it.
                            sPixelPos[0] = saveS0;
                            sPixelPos[1] = saveS1;
                        } else {
                            isFiniteProjective = false;
                        }
                    }
                    if (isFiniteProjective) {
                        // The position is non-negative here, so truncation floors it and pX, pY
                        // below lie in [0, 1).
                        int a = (int)sPixelPos[0];
                        int b = (int)sPixelPos[1];
                        // Taps run from a - kernelCenter to a + kernelCenter, clamped so edge
                        // pixels repeat: with kernelSize 5, a = 0 gives x taps 0, 0, 0, 1, 2, and
                        // a = 9 in a 10-wide image gives 7, 8, 9, 9, 9.
                        pixelLocs[owner.kernelCenter][0] = a;
                        for (int lp0 = owner.kernelCenter - 1; lp0 >= 0; lp0--) {
                            pixelLocs[lp0][0] = pixelLocs[lp0 + 1][0] - 1;
                            if (pixelLocs[lp0][0] < 0) { pixelLocs[lp0][0] = 0;  }
                        }
                        for (int lp0 = owner.kernelCenter + 1; lp0 < owner.kernelSize; lp0++) {
                            pixelLocs[lp0][0] = pixelLocs[lp0 - 1][0] + 1;
                            if (pixelLocs[lp0][0] > owner.sourceWidth - 1) { pixelLocs[lp0][0] = owner.sourceWidth - 1; }
                         }
                        pixelLocs[owner.kernelCenter][1] = b;
                        for (int lp1 = owner.kernelCenter - 1; lp1 >= 0; lp1--) {
                            pixelLocs[lp1][1] = pixelLocs[lp1 + 1][1] - 1;
                            if (pixelLocs[lp1][1] < 0) { pixelLocs[lp1][1] = 0; }
                        }
                        for (int lp1 = owner.kernelCenter + 1; lp1 < owner.kernelSize; lp1++) {
                            pixelLocs[lp1][1] = pixelLocs[lp1 - 1][1] + 1;
                            if (pixelLocs[lp1][1] > owner.sourceHeight - 1) { pixelLocs[lp1][1] = owner.sourceHeight - 1; }
                        }
                        double pX = sPixelPos[0] - a;
                        double pY = sPixelPos[1] - b;
                        double KW_X, KW_Y, KW_XY;
                        // Tap positions are shared by all bands; only the sums restart per band.
                        for (int i = 0; i < owner.bandCount; i++) {
                            weightedSum = 0.0d;
                            sumWeights = 0.0d;
                            // Tap kp lies at signed distance kp - kernelCenter - p from the sample
                            // point, and (kp - p) * kernelSamplesPerUnit is that distance plus the
                            // half width in table units. With kernelSize 5 and pY = 0.25, kp1 = 2
                            // reads index 175000, the weight at -0.25. These loops start at 1, so
                            // row and column 0 are not read; at scale 1 their distance is at or
                            // below -2, where the cubic is zero.
                            for (int kp1 = 1; kp1 < pixelValues.length; kp1++)  {
                                KW_Y = owner.kernelWeights[(int)((kp1 - pY) * owner.kernelSamplesPerUnit)];
                                for (int kp0 = 1; kp0 < pixelValues[0].length; kp0++) {
                                    pixelValues[kp1][kp0] = owner.sourceSamples[i][pixelLocs[kp1][1]][pixelLocs[kp0][0]];
                                    // Zero samples count as no data: they add neither value nor
                                    // weight, so the sum is renormalised over the non-zero taps.
                                    // If all taps are zero, sumWeights stays 0 and the pixel gets
                                    // 0.
                                    if (pixelValues[kp1][kp0] == 0) { continue; }
                                    KW_X = owner.kernelWeights[(int)((kp0 - pX) * owner.kernelSamplesPerUnit)];
                                    KW_XY = KW_X * KW_Y;
                                    sumWeights += KW_XY;
                                    weightedSum += pixelValues[kp1][kp0] * KW_XY;
                                }
                            }
                            double kt;
                            // Without owner.clampOutput this is the renormalised sum, or 0 when no
                            // weight was gathered.
                            kt = (!owner.clampOutput) ? ((sumWeights != 0) ? weightedSum / sumWeights : 0.0) : 0.0;
                            if (owner.clampOutput) {
                                if (sumWeights != 0) {
                                    // limit to the range of the four nearest source pixels
                                    maxKT = 0;
                                    minKT = Double.MAX_VALUE;
                                    // The window is taps kernelCenter and kernelCenter + 1 each
                                    // way, source pixels a, a + 1 and b, b + 1 after edge
                                    // clamping. Zero samples count here, unlike in the sum, and
                                    // maxKT starts at 0, so the upper limit is at least 0.
                                    for (int k0 = owner.kernelCenter; k0 <= owner.kernelCenter + 1; k0++) {
                                        for (int k1 = owner.kernelCenter; k1 <= owner.kernelCenter + 1; k1++) {
                                            if (pixelValues[k0][k1] > maxKT) { maxKT = pixelValues[k0][k1]; }
                                            if (pixelValues[k0][k1] < minKT) { minKT = pixelValues[k0][k1]; }
                                        }
                                    }
                                    kt = weightedSum / sumWeights;
                                    if (kt > maxKT) { kt = maxKT; }
                                    if (kt < minKT) { kt = minKT; }
                                }
                            }
                            // Final limit to 0..maxValue, applied on both paths.
                            polyPixels[i][x] = MitchellNetravaliResamplerWorker.clamp(kt, maxValue);
                        }
                        continue;
                    }
                    for (int i = 0; i < owner.bandCount; i++) { polyPixels[i][x] = 0; }
                }
                // Each band's row is written as a strip of width outputWidth at row y.
                for (int i = 0; i < owner.bandCount; i++) { owner.outputRaster.setSamples(0, y, owner.outputWidth, 1, i, polyPixels[i]); }
                // Maps rows onto 5..95 before the final 100: in a block 0..126, y = 63 reports 50.
                setProgress(Math.min((int) ((((double)y - startRow) / ((double)endRow - startRow) * 90.0) + 5), 100));
            }
        } else {
            // Per-band path: the band loop is innermost, and each band is unprojected,
            // bounds-checked and round-tripped with its own transform, so bands of one pixel can
            // be zeroed independently.
            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < owner.outputWidth; x++) {
                    for (int i = 0; i < owner.bandCount; i++) {
                        if (isCancelled()) { return null; }
                        pixelPos[0] = x;
                        pixelPos[1] = y;
                        int initialX = (int)Math.round(pixelPos[0]);
                        int initialY = (int)Math.round(pixelPos[1]);
                        // Uses band i's transform, unlike the shared path, which uses
                        // transforms[0] for every band.
                        CoordinateTransforms.unprojectPoint(owner.transforms[i], pixelPos, sPixelPos, owner.projectionType, owner.calibrationA, owner.calibrationB, owner.calibrationC, owner.transformParams, owner.forwardParams, x2, x3, x4);
                        if (!(sPixelPos[0] >= 0 && sPixelPos[0] <= owner.sourceWidth - 1 && sPixelPos[1] >= 0 && sPixelPos[1] <= owner.sourceHeight - 1)) {
                            polyPixels[i][x] = 0;
                            continue;
                        }
                        // reject source points whose round trip does not land on the same output pixel
                        boolean isFiniteProjective = true;
                        // The type check and the round trip use band i's own transform and its
                        // inverse.
                        if ( ((String)owner.transforms[i][0]).equals("calibratedProjective radialUndistortion undistortionTransformation") ) {
                            double saveS0 = sPixelPos[0];
                            double saveS1 = sPixelPos[1];
                            CoordinateTransforms.projectPoint(owner.inverseTransforms[i], sPixelPos, pixelPos, owner.projectionType, owner.calibrationA, owner.calibrationB, owner.calibrationC, owner.inverseParams, x2, x3, x4, false);
                            int im0_x = (int)Math.round(pixelPos[0]);
                            int im0_y = (int)Math.round(pixelPos[1]);
                            if (initialX == im0_x && initialY == im0_y) {
                                sPixelPos[0] = saveS0;
                                sPixelPos[1] = saveS1;
                            } else {
                                isFiniteProjective = false;
                            }
                        }
                        if (isFiniteProjective) {
                            int a = (int)sPixelPos[0];
                            int b = (int)sPixelPos[1];
                            pixelLocs[owner.kernelCenter][0] = a;
                            for (int lp0 = owner.kernelCenter - 1; lp0 >= 0; lp0--) {
                                pixelLocs[lp0][0] = pixelLocs[lp0 + 1][0] - 1;
                                if (pixelLocs[lp0][0] < 0) { pixelLocs[lp0][0] = 0; }
                            }
                             for (int lp0 = owner. kernelCenter + 1; lp0 < owner.kernelSize; lp0++) {
                                pixelLocs[lp0][0] = pixelLocs[lp0 - 1][0] + 1;
                                if (pixelLocs[lp0][0] > owner.sourceWidth - 1) { pixelLocs[lp0][0] = owner.sourceWidth - 1; }
                            }
                            pixelLocs[owner.kernelCenter][1] = b;
                            for (int lp1 = owner.kernelCenter - 1; lp1 >= 0; lp1--) {
                                pixelLocs[lp1][1] = pixelLocs[lp1 + 1][1] - 1;
                                if (pixelLocs[lp1][1] < 0) { pixelLocs[lp1][1] = 0; }
                            }
                            for (int lp1 = owner.kernelCenter + 1; lp1 < owner.kernelSize; lp1++) {
                                pixelLocs[lp1][1] = pixelLocs[lp1 - 1][1] + 1;
                                if (pixelLocs[lp1][1] > owner.sourceHeight - 1) { pixelLocs[lp1][1] = owner.sourceHeight - 1; }
                            }
                            double pX = sPixelPos[0] - a;
                            double pY = sPixelPos[1] - b;
                            double KW_X, KW_Y, KW_XY;
                            // Sums restart for each band, since the band loop encloses the whole
                            // tap setup here.
                            weightedSum = 0.0;
                            sumWeights = 0.0;
                            for (int kp1 = 1; kp1 < pixelValues.length; kp1++)  {
                                KW_Y = owner.kernelWeights[(int)((kp1 - pY) * owner.kernelSamplesPerUnit)];
                                for (int kp0 = 1; kp0 < pixelValues[0].length; kp0++) {
                                    pixelValues[kp1][kp0] = owner.sourceSamples[i][pixelLocs[kp1][1]][pixelLocs[kp0][0]];
                                    if (pixelValues[kp1][kp0] != 0.0) {
                                        KW_X = owner.kernelWeights[(int)((kp0 - pX) * owner.kernelSamplesPerUnit)];
                                        KW_XY = KW_X * KW_Y;
                                        sumWeights += KW_XY;
                                        weightedSum += pixelValues[kp1][kp0] * KW_XY;
                                    }
                                }
                            }
                            double kt;
                            kt = (!owner.clampOutput) ? ((sumWeights != 0) ? weightedSum / sumWeights : 0.0) : 0.0;
                            if (owner.clampOutput) {
                                if (sumWeights != 0) {
                                    // limit to the range of the four nearest source pixels
                                    maxKT = 0;
                                    minKT = Double.MAX_VALUE;
                                    for (int k0 = owner.kernelCenter; k0 <= owner.kernelCenter + 1; k0++) {
                                        for (int k1 = owner.kernelCenter; k1 <= owner.kernelCenter + 1; k1++) {
                                            if (pixelValues[k0][k1] > maxKT) { maxKT = pixelValues[k0][k1]; }
                                            if (pixelValues[k0][k1] < minKT) { minKT = pixelValues[k0][k1]; }
                                        }
                                    }
                                    kt = weightedSum / sumWeights;
                                    if (kt > maxKT) { kt = maxKT; }
                                    if (kt < minKT) { kt = minKT; }
                                }
                            }
                            polyPixels[i][x] = MitchellNetravaliResamplerWorker.clamp(kt, maxValue);
                            continue;
                        }
                        polyPixels[i][x] = 0;
                    }
                }
                for (int i = 0; i < owner.bandCount; i++) { owner.outputRaster.setSamples(0, y, owner.outputWidth, 1, i, polyPixels[i]); }
                setProgress(Math.min((int) ((((double)y - startRow) / ((double)endRow - startRow) * 90.0) + 5), 100));
            }
        }
        if (isCancelled()) { return null; }
        setProgress(Math.min(100 + 0, 100));
        // Only scratch data is dropped; the result already lives in the owner's raster, so null is
        // returned.
        x4 = x3 = x2 = pixelPos = sPixelPos = null;
        pixelLocs = null;
        pixelValues = null;
        polyPixels = null;
        return null;
    }
    
    
    /**
     * Runs processRows on the executor thread the worker was submitted to.
     */
    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
