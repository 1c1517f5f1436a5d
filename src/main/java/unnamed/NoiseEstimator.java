/*
 * Estimates the standard deviation of pixel noise in a row-major image of nx by ny values, and
 * returns it boxed in an Object array with the count and percentage of pixels used and a layer
 * count. The two estimateNoise overloads follow the same steps for double and float data. Each one
 * blurs the image repeatedly with a kernel whose taps spread by powers of two and subtracts each
 * blur from the image that was blurred. Pixels whose residual goes beyond three times a per-layer
 * expected noise level, or whose original value is zero, are marked in one excluded mask shared by
 * all layers, and that mask only grows. The surviving pixels then go through an iterative 3-sigma
 * clip of the original image minus the coarsest blur. estimateNoiseSimple runs only the first blur
 * and clip, with no clamping and no mask.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Estimates image noise with multi-scale sigma clipping: blurred versions of the image are
 * subtracted from the non-blurred image and the resulting noise structures are sigma-clipped on
 * each level.
 */

public class NoiseEstimator {
    /**
     * Positions 0 and 2 of the result are boxed Double and positions 1 and 3 are Integer, and this
     * holds for the all-zero early return too, so callers can cast by position; the float overload
     * boxes Float at positions 0 and 2.
     */
    public static Object[] estimateNoise(
            double[] I,
            int nx,
            int ny,
            double origMax)
    /**
     * Subtracts blurred versions of the image from the non-blurred image and then
     * sigma-clips resulting noise structures on each level.
     *
     * @param I - image data
     * @param nx width of image
     * @param ny height of image
     * @param origMax - maximum value the blurred image is clamped to
     * @return noise, noise pixels, noise pixels(%), number of layers used
     */
    {
        int size = I.length;
        double sigma1 = 0.0;
        double sigma = 0.0;
        int nSigma = 0;
        int nLayers;
        double[] I2 = MatrixOperations.copy(I);
        double[] meanArray = null;
        // All entries start false, and each pass revisits only entries that are still false, so a
        // pixel once marked true stays excluded.
        boolean[] excluded = new boolean[size];
        double[] noiseArray = null;
        int layerCount = 0;
        int maxLayerNumber = 4;
        double[][] kernel = BinomialKernel5.getBinomialKernel();
        boolean layerTest;
        // lxy is the kernel radius, so a 5-wide kernel gives 2.
        int lxy = (kernel.length - 1) / 2;
        boolean isFirstRun = true;
        for (nLayers = 0; nLayers < maxLayerNumber; nLayers++) {
            meanArray = new double[size];
            noiseArray = new double[size];
            // The tap spacing doubles per layer (1, 2, 4, 8), so with radius 2 the last layer
            // reaches 16 pixels from the centre.
            int step = (int) Math.pow(2.0, nLayers);
            double convolvedValue;
            for (int y = 0; y < ny; y++) {
                int yy = y * nx;
                for (int x = 0; x < nx; x++) {
                    int xy = x + yy;
                    // The interior test guarantees that every column x + step*(j - lxy) and every
                    // row y + step*(i - lxy) is inside the image, so the flat index needs no
                    // check; for example nx = 100, step 4 and lxy 2 accept x from 8 to 91.
                    if ((x >= step * lxy) && (x < nx - step * lxy) && (y >= step * lxy) && (y < ny - step * lxy)) {
                        convolvedValue = 0.0;
                        for (int i = 0; i < kernel.length; i++) {
                            // v is the flat-array offset of kernel row i, which is step rows above
                            // or below the centre pixel for each unit of i - lxy.
                            int v = nx * step * (i - lxy);
                            for (int j = 0; j < kernel.length; j++) {
                                double kx = I2[xy + step * (j - lxy) + v];
                                convolvedValue += kernel[i][j] * kx;
                            }
                        }
                    }
                    else {
                        // Near the edge, taps outside the image are skipped and the sum is divided
                        // by the weights actually used, which renormalises the kernel to its
                        // in-bounds part instead of padding with zeros.
                        double convolvedValue2 = 0.0;
                        double denominator = 0.0;
                        for (int i = 0; i < kernel.length; i++) {
                            int v = nx * step * (i - lxy);
                            for (int j = 0; j < kernel.length; j++) {
                                // Column and row are checked separately because a check on the
                                // flat index alone would let a tap past the right edge wrap onto
                                // the next row.
                                if (((x + step * (j - lxy)) >= 0) && ((x + step * (j - lxy)) < nx) &&
                                        ((y + step * (i - lxy)) >= 0) && ((y + step * (i - lxy)) < ny)) {
                                    double kx = I2[xy + step * (j - lxy) + v];
                                    convolvedValue2 += kernel[i][j] * kx;
                                    denominator += kernel[i][j];
                                }
                            }
                        }
                        convolvedValue = convolvedValue2 / denominator;
                    }
                    // The blur is clamped to [0, origMax] before the residual is taken, so the
                    // noise is measured against the clamped value.
                    meanArray[xy] = clampValue(convolvedValue, origMax);
                    noiseArray[xy] = I2[xy] - meanArray[xy];
                }
            }
            double sx = 0.0;
            if (nLayers == 0) {
                double[] noiseCalc;
                // Only the first layer sets the reference noise, from the residuals that
                // ArrayUtil.sigmaClip returns; a null result makes the method return zero in every
                // field.
                double[] np1 = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], noiseArray, 40, 3.0, 3.0, true);
                if (np1 == null) {
                    return new Object[]{0.0d, 0, 0.0d, 0};
                }
                nSigma = np1.length;
                double rmsSigma = StatisticsUtils.standardDeviation(np1, 0.0, false);
                noiseCalc = null;
                // rmsSigma is divided by 0.875, which is the same factor used for layer 0 below,
                // so layer 0's sx equals rmsSigma; for example, rmsSigma 1.75 gives sigma 2.0.
                // sigma1 keeps this value for the final fallback.
                sigma = rmsSigma / 0.875;
                sigma1 = sigma;
            }
            // noise level expected on this layer, relative to the first layer
            if (nLayers == 0) {
                sx = sigma * 0.875;
            }
            else if (nLayers == 1) {
                sx = sigma * 0.198;
            }
            else if (nLayers == 2) {
                sx = sigma * 0.085;
            }
            else if (nLayers == 3) {
                sx = sigma * 0.041;
            }
            else if (nLayers == 4) {
                sx = sigma * 0.02;
            }
            else if (nLayers == 5) {
                sx = sigma * 0.01;
            }
            else if (nLayers == 6) {
                sx = sigma * 0.005;
            }
            else if (nLayers == 7) {
                sx = sigma * 0.002;
            }
            // The band is ±3 sx around zero; for example, sigma 2.0 on layer 1 gives sx 0.396 and
            // a band of ±1.188.
            double lowPoint = 0.0 - 3.0 * sx;
            double highPoint = 0.0 + 3.0 * sx;
            for (int y = 0; y < size; y++) {
                if (!excluded[y]) {
                    // A pixel is dropped when its residual on this layer leaves the band or its
                    // original value is exactly zero; a pixel that fails on any layer stays out
                    // for every later layer and for the final clip.
                    if (((noiseArray[y] >= lowPoint) & (noiseArray[y] <= highPoint)) && (I[y] != 0.0)) {
                        excluded[y] = false;
                    }
                    else {
                        excluded[y] = true;
                    }
                }
            }
            // isFirstRun never changes from true, so layerTest becomes true only when nLayers is
            // 3; all four layers run, and layerCount ends at 4.
            layerTest = ((!isFirstRun) | (nLayers == maxLayerNumber - 1));
            if (layerTest) {
                layerCount = nLayers + 1;
                // Breaking before the copy and the reset below keeps meanArray holding the last
                // layer's blur, which the final residuals read; resetting it first would make them
                // throw NullPointerException.
                break;
            }
            // The next layer blurs this layer's clamped blur, not the original image.
            I2 = MatrixOperations.copy(meanArray);
            meanArray = null;
        }
        boolean converged = true;
        int countTmp;
        double[] tmpNoise;
        int count2;
        countTmp = 0;
        sigma = 0.0;
        int nConverged = 0;
        count2 = 0;
        for (int i = 0; i < size; i++) {
            if (!excluded[i]) {
                count2++;
            }
        }
        tmpNoise = new double[count2];
        count2 = 0;
        for (int i = 0; i < size; i++) {
            if (!excluded[i]) {
                tmpNoise[count2] = I[i] - meanArray[i];
                count2++;
            }
        }
        double myMean = 0.0;
        // The mean argument is 0.0, and the clip below centres on myMean, which stays 0 through
        // every pass.
        double myRMS = StatisticsUtils.standardDeviation(tmpNoise, myMean, false);
        int counter = 0;
        while (converged) {
            // Each pass keeps residuals within ±3 of the current RMS; for example, RMS 2.0 keeps
            // values in [-6, 6].
            double lowSigma = myMean - 3.0 * myRMS;
            double highSigma = myMean + 3.0 * myRMS;
            count2 = 0;
            countTmp = 0;
            // count2 walks tmpNoise in step with the non-excluded pixels. This lines up only
            // because tmpNoise was filled in the same index order from the same mask, so the mask
            // and the array must always be rebuilt together.
            for (int i = 0; i < size; i++) {
                if (!excluded[i]) {
                    if ((tmpNoise[count2] >= lowSigma) & (tmpNoise[count2] <= highSigma)) {
                        excluded[i] = false;
                        countTmp++;
                    }
                    else {
                        excluded[i] = true;
                    }
                    count2++;
                }
            }
            // tmpNoise is rebuilt from the survivors so that the next pass's parallel walk still
            // lines up with the mask.
            tmpNoise = new double[countTmp];
            countTmp = 0;
            for (int i = 0; i < size; i++) {
                if (!excluded[i]) {
                    tmpNoise[countTmp] = I[i] - meanArray[i];
                    countTmp++;
                }
            }
            double newMean = 0.0;
            double newRMS = StatisticsUtils.standardDeviation(tmpNoise, newMean, false);
            // The loop stops when the relative change in RMS falls below 1e-4; for example, 2.0000
            // to 2.0001 gives about 5e-5. If newRMS is 0 the ratio is NaN or infinite and never
            // falls below the limit, so the loop runs until the cap.
            double convergence = Math.abs(newRMS - myRMS) / newRMS;
            myMean = newMean;
            myRMS = newRMS;
            counter++;
            if (convergence < 0.0001) {
                sigma = newRMS;
                nConverged = countTmp;
                converged = false;
            }
            // After the eleventh pass the result is set to zero. This check runs after the
            // convergence test, so it also replaces a result that converged on that eleventh pass.
            if (counter > 10) {
                sigma = 0.0;
                nConverged = 0;
                converged = false;
            }
        }
        // The converged RMS is divided by 0.974; a zero result from the cap stays zero.
        sigma = sigma / 0.974;
        tmpNoise = null;
        I2 = null;
        meanArray = null;
        noiseArray = null;
        // The first-layer estimate is returned with layer count 1 when the final value is more
        // than 10% above it; for example, sigma1 2.0 and sigma 2.3 (> 2.2) return 2.0. A zero
        // sigma never passes this test, so a capped loop returns 0 with layerCount 4.
        if (sigma > 1.1 * sigma1) {
            return new Object[]{sigma1, nSigma, ((double) nSigma / (double) size) * 100.0, 1};
        }
        // The percentage is taken over all I.length pixels; for example, 9000 of 10000 gives 90.0.
        return new Object[]{sigma, nConverged, ((double) nConverged / (double) size) * 100.0, layerCount};
    }

    /**
     * Clamps double value to maximum if value exceeded origMax or to 0.0 if its negative
     *
     * @param value the value
     * @param origMax maximum value
     * @return clamped value
     */
    private static double clampValue(double value, double origMax) {
        // The upper bound is applied first, so a negative origMax yields 0.0 rather than origMax.
        if (value > origMax) value = origMax;
        if (value < 0.0) value = 0.0;
        return value;
    }

    /**
     * Clamps float value to maximum if value exceeded origMax or to 0.0 if its negative
     *
     * @param value the value
     * @param origMax maximum value
     * @return clamped value
     */
    private static float clampValue(float value, float origMax) {
        // The bounds apply in the same order as in the double version; the float estimator calls
        // this overload.
        if (value > origMax) value = origMax;
        if (value < 0) value = 0;
        return value;
    }

    /**
     * This float overload mirrors the double version step for step: its early return and its
     * results box Float where that version boxes Double.
     */
    public static Object[] estimateNoise(
            float[] I,
            int nx,
            int ny,
            float origMax)
    /**
     * Subtracts blurred versions of the image from the non-blurred image and then
     * sigma-clips resulting noise structures on each level.
     *
     * @param I - image data
     * @param nx width of image
     * @param ny height of image
     * @param origMax - maximum value the blurred image is clamped to
     * @return noise, noise pixels, noise pixels(%), number of layers used
     */
    {
        int size = I.length;
        float sigma1 = 0.0F;
        float sigma = 0.0F;
        int nSigma = 0;
        int nLayers;
        float[] I2 = MatrixOperations.copy(I);
        float[] meanArray = null;
        boolean[] excluded = new boolean[size];
        float[] noiseArray = null;
        int layerCount = 0;
        int maxLayerNumber = 4;
        float[][] kernel1 = BinomialKernel5.getBinomialKernelFloat();
        boolean layerTest;
        int lxy = (kernel1.length - 1) / 2;
        boolean isFirstRun = true;
        for (nLayers = 0; nLayers < maxLayerNumber; nLayers++) {
            meanArray = new float[size];
            noiseArray = new float[size];
            // Steps 1, 2, 4 and 8 as in the double version; the interior test below keeps
            // unchecked taps in bounds.
            int step = (int) Math.pow(2.0, nLayers);
            float convolvedValue;
            for (int y = 0; y < ny; y++) {
                int yy = y * nx;
                for (int x = 0; x < nx; x++) {
                    int xy = x + yy;
                    if ((x >= step * lxy) && (x < nx - step * lxy) && (y >= step * lxy) && (y < ny - step * lxy)) {
                        convolvedValue = 0.0F;
                        for (int i = 0; i < kernel1.length; i++) {
                            int v = nx * step * (i - lxy);
                            for (int j = 0; j < kernel1.length; j++) {
                                float kx = I2[xy + step * (j - lxy) + v];
                                convolvedValue += kernel1[i][j] * kx;
                            }
                        }
                    }
                    else {
                        float convolvedValue2 = 0.0F;
                        float denominator = 0.0F;
                        for (int i = 0; i < kernel1.length; i++) {
                            int v = nx * step * (i - lxy);
                            for (int j = 0; j < kernel1.length; j++) {
                                // Each axis is bounds-checked separately so that edge taps never
                                // wrap into a neighbouring row.
                                if (((x + step * (j - lxy)) >= 0) && ((x + step * (j - lxy)) < nx) &&
                                        ((y + step * (i - lxy)) >= 0) && ((y + step * (i - lxy)) < ny)) {
                                    float kx = I2[xy + step * (j - lxy) + v];
                                    convolvedValue2 += kernel1[i][j] * kx;
                                    denominator += kernel1[i][j];
                                }
                            }
                        }
                        convolvedValue = convolvedValue2 / denominator;
                    }
                    meanArray[xy] = clampValue(convolvedValue, origMax);
                    noiseArray[xy] = I2[xy] - meanArray[xy];
                }
            }
            float sx = 0.0F;
            if (nLayers == 0) {
                float[] noiseCalc;
                // A null result returns 0.0F, 0, 0.0F and 0.
                float[] np1 = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], noiseArray, 40, 3.0F, 3.0F, true);
                if (np1 == null) {
                    return new Object[]{0.0F, 0, 0.0F, 0};
                }
                nSigma = np1.length;
                float rmsSigma = StatisticsUtils.standardDeviation(np1, 0.0F, false);
                noiseCalc = null;
                sigma = rmsSigma / 0.875F;
                sigma1 = sigma;
            }
            // noise level expected on this layer, relative to the first layer
            if (nLayers == 0) {
                sx = sigma * 0.875F;
            }
            else if (nLayers == 1) {
                sx = sigma * 0.198F;
            }
            else if (nLayers == 2) {
                sx = sigma * 0.085F;
            }
            else if (nLayers == 3) {
                sx = sigma * 0.041F;
            }
            else if (nLayers == 4) {
                sx = sigma * 0.02F;
            }
            else if (nLayers == 5) {
                sx = sigma * 0.01F;
            }
            else if (nLayers == 6) {
                sx = sigma * 0.005F;
            }
            else if (nLayers == 7) {
                sx = sigma * 0.002F;
            }
            float lowPoint = 0.0F - 3.0F * sx;
            float highPoint = 0.0F + 3.0F * sx;
            for (int y = 0; y < size; y++) {
                if (!excluded[y]) {
                    // A zero original pixel or an out-of-band residual excludes the pixel for all
                    // later layers and for the final clip.
                    if (((noiseArray[y] >= lowPoint) & (noiseArray[y] <= highPoint)) && (I[y] != 0.0F)) {
                        excluded[y] = false;
                    }
                    else {
                        excluded[y] = true;
                    }
                }
            }
            layerTest = ((!isFirstRun) | (nLayers == maxLayerNumber - 1));
            if (layerTest) {
                layerCount = nLayers + 1;
                // Leaving the loop here keeps meanArray set for the residual loops below.
                break;
            }
            I2 = MatrixOperations.copy(meanArray);
            meanArray = null;
        }
        boolean converged = true;
        int countTmp;
        float[] tmpNoise;
        int count2;
        countTmp = 0;
        sigma = 0.0F;
        int nConverged = 0;
        count2 = 0;
        for (int i = 0; i < size; i++) {
            if (!excluded[i]) {
                count2++;
            }
        }
        tmpNoise = new float[count2];
        count2 = 0;
        for (int i = 0; i < size; i++) {
            if (!excluded[i]) {
                // The residual arrays must be rebuilt in mask order, as in the double version, for
                // the count2 walk to line up.
                tmpNoise[count2] = I[i] - meanArray[i];
                count2++;
            }
        }
        float myMean = 0.0F;
        float myRMS = StatisticsUtils.standardDeviation(tmpNoise, myMean, false);
        int counter = 0;
        while (converged) {
            float lowSigma = myMean - 3.0F * myRMS;
            float highSigma = myMean + 3.0F * myRMS;
            count2 = 0;
            countTmp = 0;
            for (int i = 0; i < size; i++) {
                if (!excluded[i]) {
                    if ((tmpNoise[count2] >= lowSigma) & (tmpNoise[count2] <= highSigma)) {
                        excluded[i] = false;
                        countTmp++;
                    }
                    else {
                        excluded[i] = true;
                    }
                    count2++;
                }
            }
            tmpNoise = new float[countTmp];
            countTmp = 0;
            for (int i = 0; i < size; i++) {
                if (!excluded[i]) {
                    tmpNoise[countTmp] = I[i] - meanArray[i];
                    countTmp++;
                }
            }
            float newMean = 0.0F;
            float newRMS = StatisticsUtils.standardDeviation(tmpNoise, newMean, false);
            // A zero newRMS gives NaN or infinity here, so only the pass cap ends the loop.
            float convergence = Math.abs(newRMS - myRMS) / newRMS;
            myMean = newMean;
            myRMS = newRMS;
            counter++;
            if (convergence < 0.0001) {
                sigma = newRMS;
                nConverged = countTmp;
                converged = false;
            }
            if (counter > 10) {
                sigma = 0.0F;
                nConverged = 0;
                converged = false;
            }
        }
        sigma = sigma / 0.974F;
        tmpNoise = null;
        I2 = null;
        meanArray = null;
        noiseArray = null;
        // 1.1 is a double literal, so sigma and sigma1 are widened to double for this comparison.
        if (sigma > 1.1 * sigma1) {
            return new Object[]{sigma1, nSigma, ((float) nSigma / (float) size) * 100.0F, 1};
        }
        return new Object[]{sigma, nConverged, ((float) nConverged / (float) size) * 100.0F, layerCount};
    }

    /**
     * Single-layer noise estimate: subtracts one blurred version of the image and sigma-clips the
     * result.
     *
     * @return noise, noise pixels, noise pixels(%), number of layers used
     */
    public static Object[] estimateNoiseSimple(
            double[] I,
            int nx,
            int ny) {
        int size = I.length;
        double rmsSigma;
        int nSigma = 0;
        // nLayers is fixed at 0, so step is 1 and only the undilated kernel is applied, directly
        // to I.
        int nLayers = 0;
        double[] noiseArray;
        double[][] kernel = BinomialKernel5.getBinomialKernel();
        int lxy = (kernel.length - 1) / 2;
        noiseArray = new double[size];
        int step = (int) Math.pow(2.0, nLayers);
        double convolvedValue;
        for (int y = 0; y < ny; y++) {
            int yy = y * nx;
            for (int x = 0; x < nx; x++) {
                int xy = x + yy;
                if ((x >= step * lxy) && (x < nx - step * lxy) && (y >= step * lxy) && (y < ny - step * lxy)) {
                    convolvedValue = 0.0;
                    for (int i = 0; i < kernel.length; i++) {
                        int v = nx * step * (i - lxy);
                        for (int j = 0; j < kernel.length; j++) {
                            double kx = I[xy + step * (j - lxy) + v];
                            convolvedValue += kernel[i][j] * kx;
                        }
                    }
                }
                else {
                    double convolvedValue2 = 0.0;
                    double denominator = 0.0;
                    for (int i = 0; i < kernel.length; i++) {
                        int v = nx * step * (i - lxy);
                        for (int j = 0; j < kernel.length; j++) {
                            if (((x + step * (j - lxy)) >= 0) && ((x + step * (j - lxy)) < nx) &&
                                    ((y + step * (i - lxy)) >= 0) && ((y + step * (i - lxy)) < ny)) {
                                double kx = I[xy + step * (j - lxy) + v];
                                convolvedValue2 += kernel[i][j] * kx;
                                denominator += kernel[i][j];
                            }
                        }
                    }
                    convolvedValue = convolvedValue2 / denominator;
                }
                // Unlike estimateNoise, the blur is not clamped and no pixel is masked, so
                // zero-valued pixels also contribute residuals.
                noiseArray[xy] = I[xy] - convolvedValue;
            }
        }
        // The final flag is false here, whereas estimateNoise passes true.
        double[] np1 = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], noiseArray, 40, 3.0, 3.0, false);
        noiseArray = null;
        if (np1 == null) {
            return new Object[]{0.0d, 0, 0.0d, 0};
        }
        nSigma = np1.length;
        rmsSigma = StatisticsUtils.standardDeviation(np1, 0.0, false);
        // The scaling is the same as for the first-layer estimate in estimateNoise; the percentage
        // covers all I.length pixels, and the layer count is always 1.
        rmsSigma = rmsSigma / 0.875;
        return new Object[]{rmsSigma, nSigma, ((double) nSigma / (double) size) * 100.0, 1};
    }


}
