/*
 * Fills masked star pixels inside a region on a SwingWorker thread, working in place on the padded
 * data and mask arrays that the caller passes in. Both arrays are indexed from minY-4 and minX-4,
 * so they need a four-pixel border around the region. interpolate runs passes with a growing
 * kernel. Within a pass, starMask stays fixed while interpolatedMask records the filled pixels;
 * after the pass starMask is replaced by a copy of it. done logs the outcome and drops every array
 * reference.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

public class StarRemovalInterpolater extends SwingWorker {
    /**
     * Fills the masked star pixels of a region by interpolation. Each pass handles the masked pixels that have
     * four unmasked pixels in a row on at least one side: such a pixel gets the median of the unmasked kernel
     * pixels whose values are below the threshold t0 + k*dt, with k raised up to 8 until enough pixels qualify,
     * perturbed with noise. The kernel grows from pass to pass until a pass fills no pixel.
     */

    private int minX, maxX, minY, maxY;
    private int kernelSize, halfKernel;
    private float currentRadius;
    private int[][] positions;
    /**
     * Mask with 1 for a pixel still to be filled; any other value counts as known.
     */
    private byte[][] starMask;
    private byte[][] interpolatedMask;
    private byte[][] savedMask; //The star mask before interpolation starts; returned with the result.
    private boolean running;
    private float[][][] starData;
    private float baseThreshold, thresholdStep;
    final StarReducerWorker reducer;

    public StarRemovalInterpolater(StarReducerWorker parent, int leftCoord, int rightCoord, int topCoord, int bottomCoord,
                         float[][][] data, byte[][] mask, float t0, float dt) {
        super();
        reducer = parent;
        minX = leftCoord;
        maxX = rightCoord;
        minY = topCoord;
        maxY = bottomCoord;

        // After clamping, minX-4 is at least 0 and maxX+3 at most width-2, which is the span that
        // kernel positions can reach.
        if(minX < 4) {
            minX = 4;
        }
        if(minY < 4) {
            minY = 4;
        }
        if(maxX > reducer.session.width - 5) {
            maxX = reducer.session.width - 5;
        }
        if(maxY > reducer.session.height - 5) {
            maxY = reducer.session.height - 5;
        }

        starData = data;

        starMask = mask;
        baseThreshold = t0;
        thresholdStep = dt;
        // Fills are marked in this copy so that starMask does not change during a pass.
        interpolatedMask = MatrixOperations.copy(starMask);
        savedMask = MatrixOperations.copy(starMask);
    }

    /**
     * Runs interpolation passes with a growing kernel radius (2, 3, 4, then one more per pass, at most 20) until
     * a pass fills no pixel. Returns {minX, maxX, minY, maxY, data, mask before interpolation}, or null when
     * cancelled.
     *
     */

    protected Object[] interpolate() {

        int count = 0;
        running = true;
        int calls = 0;
        boolean didInterpolation = false;
        boolean correct = false;
        int kernelIterations = 1;
        float factor, range;

        factor = baseThreshold;
        range = thresholdStep;
        float threshold = factor + 2.0f * range;
        int missingCount;
        float lowerThreshold = 2.0f;

        float value, pixel;

        while(running) {
            // The threshold level is reset only here, once per pass, so a level raised for one
            // pixel or channel carries over to the rest of the pass.
            kernelIterations = 1;
            if(calls == 0) {
                currentRadius = 2.0f;
                missingCount = 3;
            }
            else if(calls == 1) {
                currentRadius = 3.0f;
                missingCount = 4;
            }
            else if(calls == 2) {
                currentRadius = 4.0f;
                missingCount = 6;
            }
            else {
                currentRadius++;
                // From the fourth pass the radius grows by one and the required count follows it:
                // radius 5 needs 8 pixels. Once capped, the radius goes to 21 and back to 20, so
                // it stays 20.
                missingCount = (int)(currentRadius*2 - 2.0f);
            }
            if(currentRadius >= 20.0f) {
                currentRadius = 20.0f;
            }
            // Kernel sizes are forced odd: radius 2 gives 5 with halfKernel 2, radius 3 gives 7,
            // radius 4 gives 9 and radius 20 gives 41.
            kernelSize = (int)(Math.ceil(2.0 * currentRadius));
            if((kernelSize & 1) == 0) {
                kernelSize++;
            }
            halfKernel = (kernelSize - 1) / 2;
            if(isCancelled()) {
                return null;
            }
            // Column i of the kernel is positions[i][0] and row i is positions[i][1]; the kernel
            // covers every combination of the two lists.
            positions = new int[kernelSize][2];
            didInterpolation = false;

            for (int yi = minY; yi < maxY; yi++) {
                for (int xi = minX; xi < maxX; xi++) {
                    // A pixel is filled in this pass only if it is masked and the four pixels
                    // right next to it on at least one side are all unmasked. Since starMask is
                    // fixed during a pass, pixels filled earlier in the same pass still count as
                    // masked, both here and as kernel sources.
                    if (starMask[yi - minY + 4][xi - minX + 4] == 1 && (
                            ((starMask[yi - minY + 4][xi - minX + 4 - 1] != 1) && (starMask[yi - minY + 4][xi - minX + 4 - 2] != 1)
                                    && (starMask[yi - minY + 4][xi - minX + 4 - 3] != 1) && (starMask[yi - minY + 4][xi - minX + 4 - 4] != 1))
                                    || ((starMask[yi - minY + 4][xi - minX + 4 + 1] != 1) && (starMask[yi - minY + 4][xi - minX + 4 + 2] != 1)
                                    && (starMask[yi - minY + 4][xi - minX + 4 + 3] != 1) && (starMask[yi - minY + 4][xi - minX + 4 + 4] != 1))
                                    || ((starMask[yi - minY + 4 - 1][xi - minX + 4] != 1) && (starMask[yi - minY + 4 - 2][xi - minX + 4] != 1)
                                    && (starMask[yi - minY + 4 - 3][xi - minX + 4] != 1) && (starMask[yi - minY + 4 - 4][xi - minX + 4] != 1))
                                    || ((starMask[yi - minY + 4 + 1][xi - minX + 4] != 1) && (starMask[yi - minY + 4 + 2][xi - minX + 4] != 1)
                                    && (starMask[yi - minY + 4 + 3][xi - minX + 4] != 1) && (starMask[yi - minY + 4 + 4][xi - minX + 4] != 1))
                    )) {
                        // Kernel coordinates are clamped to the region's array bounds, so near an edge
                        // a row or column can repeat and its pixels are counted more than once.
                        positions[halfKernel][0] = xi;
                        // Example: with halfKernel 6 and xi equal to minX, the left columns run
                        // minX-1 to minX-4, and entries 2, 1 and 0 all stay at minX-4.
                        for (int i = halfKernel - 1; i >= 0; i--) {
                            positions[i][0] = positions[i + 1][0] - 1;
                            if (positions[i][0] < minX - 4) {
                                positions[i][0] = minX - 4;
                            }
                        }
                        for (int i = halfKernel + 1; i < kernelSize; i++) {
                            positions[i][0] = positions[i - 1][0] + 1;
                            if (positions[i][0] > maxX + 3) {
                                positions[i][0] = maxX + 3;
                            }
                        }

                        positions[halfKernel][1] = yi;
                        for (int i = halfKernel - 1; i >= 0; i--) {
                            positions[i][1] = positions[i + 1][1] - 1;
                            if (positions[i][1] < minY - 4) {
                                positions[i][1] = minY - 4;
                            }
                        }
                        for (int i = halfKernel + 1; i < kernelSize; i++) {
                            positions[i][1] = positions[i - 1][1] + 1;
                            if (positions[i][1] > maxY + 3) {
                                positions[i][1] = maxY + 3;
                            }
                        }

                        for (int chan = 0; chan < reducer.session.numBands; chan++) {
                            correct = true;
                            // The threshold rises by thresholdStep per level until at least
                            // missingCount unmasked kernel pixels fall below it. For example, with
                            // t0 0.1 and dt 0.05 the levels run 0.15, 0.2 up to 0.45.
                            while(correct) {
                                threshold = factor + kernelIterations * range;
                                count = 0;
                                for (int lc = 0; lc < kernelSize; lc++) {
                                    for (int kc = 0; kc < kernelSize; kc++) {
                                        pixel = starData[chan][positions[lc][1] - minY + 4]
                                                [positions[kc][0] - minX + 4];
                                        if ((starMask[positions[lc][1] - minY + 4][positions[kc][0] - minX + 4] != 1) &&
                                                (pixel < threshold)) {
                                            count++;
                                        }
                                    }
                                }
                                if(kernelIterations < 8 && count < missingCount) {

                                    kernelIterations++;
                                }
                                else if(kernelIterations >= 8) {
                                        // At level 8 the threshold is removed entirely, so every
                                        // unmasked kernel pixel is used except NaN ones; this also
                                        // applies to every later pixel in the pass, since the
                                        // level is not reset.
                                        threshold = Float.MAX_VALUE;
                                        count = 0;
                                        for (int lc = 0; lc < kernelSize; lc++) {
                                            for (int kc = 0; kc < kernelSize; kc++) {
                                                pixel = starData[chan][positions[lc][1] - minY + 4]
                                                        [positions[kc][0] - minX + 4];
                                                if ((starMask[positions[lc][1] - minY + 4][positions[kc][0] - minX + 4] != 1) &&
                                                        (pixel < threshold)) {
                                                    count++;
                                                }
                                            }
                                        }
                                    correct = false;
                                }
                                else {
                                    correct = false;
                                }
                            }
                            // q gets exactly count entries because this loop repeats the final
                            // counting test with the same threshold and unchanged data. With no
                            // qualifying pixel, q is empty and median returns 0.
                            float q[] = new float[count];
                            count = 0;
                            for (int lc = 0; lc < kernelSize; lc++) {
                                for (int kc = 0; kc < kernelSize; kc++) {
                                    pixel = starData[chan][positions[lc][1] - minY + 4]
                                            [positions[kc][0] - minX + 4];
                                    if ((starMask[positions[lc][1] - minY + 4][positions[kc][0] - minX + 4] != 1) &&
                                            (pixel < threshold)) {
                                        q[count] = pixel;
                                        count++;
                                    }
                                }
                            }

                            value = median(q);
                            q = null;
                            value = GaussianUtil.perturb(value, reducer.session.psfGrid[chan], reducer.maxPixelValue, 0.0f);
                            // The value is written into the caller's data array right away, but
                            // its mask entry stays 1 until the pass ends.
                            starData[chan][yi - minY + 4][xi - minX + 4] = value;
                        }
                        didInterpolation = true;
                        // Set only after every channel of this pixel has been written.
                        interpolatedMask[yi - minY + 4][xi - minX + 4] = 0;
                    }
                }
                if(isCancelled()) {
                    return null;
                }
            }
            // The loop ends after the first pass that fills nothing. Every pass that fills a pixel
            // clears at least one mask entry inside the region, so there can be at most one more
            // pass than there are masked pixels in the region.
            if(didInterpolation == true) {
                running = true;
            }
            else {
                running = false;
            }
            if(isCancelled()) {
                return null;
            }
            starMask = null;
            // The next pass treats pixels filled in this pass as known, so they can open up their
            // masked neighbours.
            starMask = MatrixOperations.copy(interpolatedMask);
            calls++;
        }
        starMask = null;
        interpolatedMask = null;
        positions = null;

        // starData here is the same array given to the constructor, now filled in place; the
        // fields are cleared so the worker no longer refers to it.
        Object minMaxXandY[] = new Object[6];
        minMaxXandY[0] = minX;
        minMaxXandY[1] = maxX;
        minMaxXandY[2] = minY;
        minMaxXandY[3] = maxY;
        minMaxXandY[4] = starData;
        minMaxXandY[5] = savedMask;
        starData = null;
        savedMask = null;
        return minMaxXandY;
    }

    /**
     * Sorts q in place. Four elements give the mean of q[1] and q[2], five give q[2], and an empty
     * array gives 0.
     */
    public float median(float[] q) {
        Arrays.sort(q);
        float value = 0.0f;
        int end = q.length;
        if(end > 2) {
            if ((end & 1) == 0) {
                //There are an even number of elements and the median falls between an element on
                //either side, so the median is the average of these two elements.
                int m = (end - 1) / 2;
                value = (q[m] + q[m + 1]) / 2.0f;
            } else {
                //There are an odd number of elements and the median is the middle element of the list.
                value = q[(end - 1) / 2];
            }
        }
        else if(end == 2) {
            value = (q[0] + q[1])/2.0f;
        }
        else if(end == 1) {
            value = (q[0]);
        }
        return value;
    }

    @Override
    public void done() {
        // Unlike the collector worker, an ExecutionException here is only logged and opens no
        // dialog. The fields are cleared afterwards, while the result already returned keeps its
        // own references.
        try {
            get();
        }
        catch(java.lang.InterruptedException e) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarRemovalInterpolater was interrupted!");
        }
        catch(java.util.concurrent.ExecutionException e) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarRemovalInterpolater encountered an Execution Exception!!!");
        }
        catch(java.util.concurrent.CancellationException e) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarRemovalInterpolater was cancelled!");
        }
        starMask = null;
        interpolatedMask = null;
        positions = null;
        savedMask = null;
        starData = null;
    }

    @Override
    protected Object doInBackground() {
        // Runs on a SwingWorker background thread.
        return interpolate();
    }
}
