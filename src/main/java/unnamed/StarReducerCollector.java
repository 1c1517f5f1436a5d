/*
 * Corrects one star's pixels on a SwingWorker background thread: doInBackground calls
 * collectStars, and done reports the outcome on the event thread. collectStars reads the starImage
 * and previewImage rasters of reducer.session. It first takes each channel's maximum of starImage
 * in a small window around the center. It then gathers the pixels strictly inside the star radius,
 * sorts them with reducer.starComparator, decides once whether the star is corrected at all, and
 * appends one update per pixel and channel to reducer.pixelUpdates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.SwingWorker;

public class StarReducerCollector extends SwingWorker {
    /**
     * Computes corrected values for the pixels of one star. For every pixel within the star radius and every
     * image channel an entry {x, y, channel, value} is added to the parent's pixel update list.
     *
     * The parent passes the x and y coordinates of the star center, the star radius and the radius of the
     * square searched for the star's peak value.
     *
     */

    private float centerX, centerY, radius;
    /**
     * Half-width in pixels of the peak search window; collectStars raises values below 2 to 2.
     */
    private int minRadius;
    /**
     * Gives access to the session images, the tuning values, the comparator and the pixelUpdates
     * list that results are appended to.
     */
    final StarReducerWorker reducer;

    /**
     * Only stores the arguments; nothing is computed until the worker runs and doInBackground
     * calls collectStars.
     */
    public StarReducerCollector(StarReducerWorker parent, float starX, float starY, float starRadius, int noiseRadius) {
        super();
        reducer = parent;
        centerX = starX;
        centerY = starY;
        radius = starRadius;
        minRadius = noiseRadius;
    }

    /**
     * Finds the per-channel peak value in the square of half-width max(minRadius, 2) around the star center,
     * then computes a new value for every pixel within the star radius. The difference of a pixel to the blurred
     * image is expressed as a fraction l of the peak's difference and scaled by l^(1+l^n), where n is the star
     * size percent. Always returns null.
     *
     */
    protected Void collectStars() {
        // A worker cancelled before it starts adds nothing to pixelUpdates.
        if(isCancelled()) {
            return null;
        }
        // This local radius hides the field: here it holds the peak search half-width, and further
        // down it is set to the star radius.
        float radius = minRadius;
        if(radius < 2.0f) {
            radius = 2.0f;
        }
        int minX, minY, maxX, maxY;

        // Bounds are clamped to the image, and the loops treat maxX and maxY as exclusive, so
        // center (10.5, 7.2) with half-width 2 searches x 8..12 and y 5..9.
        minX = (int)(Math.floor(centerX - radius));
        minY = (int)(Math.floor(centerY - radius));
        maxX = (int)(Math.ceil(centerX + radius));
        maxY = (int)(Math.ceil(centerY + radius));
        if(minX < 0) {
            minX = 0;
        }
        if(minY < 0) {
            minY = 0;
        }
        if(maxX > reducer.session.width-1) {
            maxX = reducer.session.width-1;
        }
        if(maxY > reducer.session.height-1) {
            maxY = reducer.session.height-1;
        }
        // Peaks start at 0, so a window that is empty or holds no positive sample leaves that
        // channel's peak at 0.
        float starPeak[] = new float[reducer.session.numBands];
        for(int chan=0; chan<reducer.session.numBands; chan++) {
            starPeak[chan] = 0.0f;
            float sample;

            for(int yi=minY; yi<maxY; yi++) {
                for(int xi=minX; xi<maxX; xi++) {
                    sample = reducer.session.starImage.getRaster().getSampleFloat(xi, yi, chan);
                    if(sample > starPeak[chan]) {
                        starPeak[chan] = sample;
                    }
                }
            }
        }

        // Same bounds and clamping as above, now with the star radius given to the constructor.
        radius = this.radius;
        minX = (int) (Math.floor(centerX - radius));
        minY = (int) (Math.floor(centerY - radius));
        maxX = (int) (Math.ceil(centerX + radius));
        maxY = (int) (Math.ceil(centerY + radius));
        if(minX < 0) {
            minX = 0;
        }
        if(minY < 0) {
            minY = 0;
        }
        if(maxX > reducer.session.width-1) {
            maxX = reducer.session.width-1;
        }
        if(maxY > reducer.session.height-1) {
            maxY = reducer.session.height-1;
        }

        float x, y, rho, q, sample;
        int pixelCount = 0;
        float threshold;
        float correction;
        int correct = 1;

        // This first pass only counts the pixels strictly inside the circle, so the list below is
        // built only when at least one exists.
        for(int yi=minY; yi<maxY; yi++) {
            y = centerY - (float)yi;
            for(int xi=minX; xi<maxX; xi++) {
                x = centerX - (float)xi;
                q = x * x + y * y;
                rho = (float) Math.sqrt((q));
                if(rho < radius) {
                    pixelCount++;
                }
            }
        }
        if(pixelCount != 0) {
            ArrayList starPixels = new ArrayList();
            for(int yi=minY; yi<maxY; yi++) {
                y = centerY - (float)yi;
                for(int xi=minX; xi<maxX; xi++) {
                    x = centerX - (float)xi;
                    q = x * x + y * y;
                    rho = (float) Math.sqrt((q));
                    if(rho < radius) {
                        // Entries are {Integer x, Integer y, Float distance}; sorting them fixes
                        // the order in which their updates reach pixelUpdates.
                        Object[] pixel = {xi, yi, rho};
                        starPixels.add(pixel);
                        pixel = null;
                    }
                }
            }
            pixelCount = starPixels.size();
            Collections.sort(starPixels, reducer.starComparator);

            //Maximum correction factor, reduced for small stars

            float maxCorrection = 0.0f;
            // The correction factor is peakIntensityPercent when radius*starSizePercent/3 is at
            // least 2, a tenth of it at 0.5 or below, and a linear ramp in between; for example
            // radius 6 and starSizePercent 0.5 give 1.0, so the factor is (0.1 + 0.9*0.5/1.5) =
            // 0.4 times peakIntensityPercent.
            threshold = (radius/3.0f) * reducer.starSizePercent;
            maxCorrection = reducer.peakIntensityPercent;
            if(threshold >= 2.0f) {
                maxCorrection = reducer.peakIntensityPercent;
            }
            else if(threshold < 2.0f && threshold > 0.5) {
                maxCorrection = (0.1f + 0.9f * (threshold - 0.5f)/1.5f);
                maxCorrection *= reducer.peakIntensityPercent;
            }
            else {
                maxCorrection = 0.1f*reducer.peakIntensityPercent;
            }

            int xi, yi;
            Object pixel[];
            float s;
            correct=1;
            // Outside starless mode the star is corrected only if its peak rises above the preview
            // value at the center by more than noiseKappa times psfProfile; channel 1 decides when
            // there are several bands, otherwise channel 0. In starless mode correct stays 1.
            if(reducer.starless == false) {
                if(reducer.session.numBands > 1) {
                    sample = (float)(reducer.noiseKappa * reducer.session.psfProfile[1]);
                    // The casts truncate the center, so center (10.9, 7.2) reads preview pixel
                    // (10, 7).
                    s = reducer.session.previewImage.getRaster().getSampleFloat((int)(centerX), (int)(centerY), 1);
                    if(starPeak[1] - s > sample) {
                        correct=1;
                    }
                    else {
                        correct=0;
                    }
                }
                else {
                    sample = (float)(reducer.noiseKappa * reducer.session.psfProfile[0]);
                    s = reducer.session.previewImage.getRaster().getSampleFloat((int)(centerX), (int)(centerY), 0);
                    if(starPeak[0] - s > sample) {
                        correct=1;
                    }
                    else {
                        correct=0;
                    }

                }
            }
            for (int i = 0; i < pixelCount; i++) {
                pixel = (Object[]) starPixels.get(i);
                xi = (Integer) pixel[0];
                yi = (Integer) pixel[1];

                for (int chan = 0; chan < reducer.session.numBands; chan++) {
                    // s is the preview value, threshold is the height of the peak above s, and
                    // correction is the height of this pixel's star sample above s.
                    s = reducer.session.previewImage.getRaster().getSampleFloat(xi, yi, chan);
                    threshold = starPeak[chan] - s;
                    correction = reducer.session.starImage.getRaster().getSampleFloat(xi, yi, chan) - s;
                    // With correct at 0 the else branch adds s back, so the star sample is written
                    // unchanged.
                    if (correct == 1) {
                        if (reducer.starless == true) {
                            // In starless mode a pixel above the preview under a peak above the
                            // preview becomes the preview value; any other pixel keeps its star
                            // sample only when that sample lies more than twice psfProfile below
                            // the preview.
                            if(correction > 0.0f && threshold > 0.0f) {
                                correction = s;
                            }
                            else {
                                if(correction + s < s - 2.0*reducer.session.psfProfile[chan]) {
                                    correction += s;
                                }
                                else {
                                    correction = s;
                                }
                            }
                        } else {
                            if(correction > 0.0f && threshold > 0.0f) {
                                // Clamping keeps the ratio q at most 1, so a pixel standing higher
                                // above the preview than the peak is treated as if it were the
                                // peak.
                                if(correction > threshold) {
                                    correction = threshold;
                                }
                                q = correction/threshold;
                                rho = q;
                                q = (1.0f + MathUtils.pow(q, reducer.starSizePercent));
                                q = MathUtils.pow(rho, q);
                                q *= maxCorrection;
                                correction = (q * threshold);
                                correction = (correction + s);
                                // Only this branch is perturbed; the starless and below-peak
                                // branches write exact values.
                                correction = GaussianUtil.perturb(correction, reducer.session.psfGrid[chan], reducer.maxPixelValue, 0.0f);

                            }
                            else {
                                // Example with s = 100 and psfProfile 5: a star sample of 85 is
                                // below 90 and is kept, while 95 is replaced by 100.
                                if(correction + s < s - 2.0*reducer.session.psfProfile[chan]) {
                                    correction += s;
                                }
                                else {
                                    correction = s;
                                }
                            }
                        }
                    }
                    else {
                        correction = correction + s;
                    }
                    // Each update is {Integer x, Integer y, Integer channel, Float value}, one for
                    // every channel of every pixel inside the radius.
                    Object[] buf = new Object[4];
                    buf[0] = xi;
                    buf[1] = yi;
                    buf[2] = chan;
                    buf[3] = correction;
                    reducer.pixelUpdates.add(buf);
                    buf = null;
                }
                pixel = null;
            }
            starPixels.clear();
            starPixels = null;
        }
        // The return value is null in every case; results exist only as entries added to
        // pixelUpdates.
        return null;
    }

    @Override
    public void done() {
        // get() turns the background outcome into an exception here on the event thread; only an
        // ExecutionException, thrown when collectStars itself failed, also opens the error dialog.
        try {
            get();
        }
        catch(java.lang.InterruptedException e) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarReducerCollector was interrupted!");
        }
        catch(java.util.concurrent.ExecutionException e) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarReducerCollector encountered an Execution Exception!!!");
            WorkerErrorDialog.showWorkerError(e, new String("StarReducerCollector"));
        }
        catch(java.util.concurrent.CancellationException e) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("STAR REDUCER TOOL: !!! StarReducerCollector was cancelled!");
        }
    }

    @Override
    protected Object doInBackground() {
        // Runs on a SwingWorker background thread, not on the event thread.
        return collectStars();
    }
}
