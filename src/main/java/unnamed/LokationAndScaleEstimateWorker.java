/*
 * Estimates one location value, and optionally one scale value, per band of an image or of a
 * single-band reference array from a grid of rectangular regions. estimate() gets the regions,
 * tiled by AnalyserMemory.computeTiles unless supplied, then submits CalculationWorker tasks to
 * executorA in batches and polls them. It reduces fitValues to per-band locations and, if scale is
 * wanted, runs ChannelStatisticsWorker batches given those locations and reduces scaleFits. The
 * helper tasks receive this object, so its package fields are state shared with them. With
 * keepOutput the per-region data is kept in outputs for getOutputs.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class LokationAndScaleEstimateWorker extends SwingWorker {
    /**
     * Element 1 is read as the BufferedImage whose size and band count drive the estimate, and a
     * non-null array switches on image mode.
     */
    Object[] inputs;
    private int blockSize;
    /**
     * Single-band values, stored only when inputs is null, in which case width and height also
     * come from the constructor.
     */
    double[] reference;
    /**
     * Each row holds inclusive bounds in the order min x, max x, min y, max y, as the size
     * arithmetic and pixel loops in estimate() read them.
     */
    int[][] regions;
    /**
     * Indexed by band and then region, allocated in estimate() before the CalculationWorker
     * batches start, and reduced and dropped afterwards.
     */
    double[][] fitValues;
    /**
     * Indexed by band and then region like fitValues, and allocated only when skipScale is false.
     */
    double[][] scaleFits;
    boolean hasImage;
    boolean hasRegions;
    int width;
    private int height;
    int bandCount;
    private double[] residualMap;
    private boolean subtractReference = false;
    private boolean keepOutput;
    private boolean fullRange;
    /**
     * With keepOutput, 11 slots: centres, fitValues passed through MatrixOperations.copy,
     * scaleFits, grid width, height, count and step, then the first region's min x and min y and
     * the last region's max x and max y.
     */
    private Object[] outputs;
    private boolean skipScale;
    private int margin;
    String locationEstimator;
    String scaleEstimator;
    /**
     * The four grid fields come from either computeTiles or setResults and are used to walk the
     * regions cell by cell.
     */
    private int gridWidth;
    private int gridHeight;
    private int gridCount;
    private int gridStep;

    /**
     * Takes the same five-slot layout that computeTiles returns: regions, gridWidth, gridHeight,
     * gridCount, gridStep. hasRegions is not set here, so estimate() still retiles unless regions
     * were given to the constructor.
     */
    public void setResults(Object[] calculationResults) {
        regions = (int[][]) calculationResults[0];
        gridWidth = (int) calculationResults[1];
        gridHeight = (int) calculationResults[2];
        gridCount = (int) calculationResults[3];
        gridStep = (int) calculationResults[4];
    }

    public LokationAndScaleEstimateWorker(Object[] inputs,
                                          double[] reference,
                                          String locationEstimator,
                                          String scaleEstimator,
                                          boolean keepOutput,
                                          int blockSize,
                                          int width,
                                          int height,
                                          boolean skipScale,
                                          int margin,
                                          int[][] regions,
                                          boolean fullRange) {
        this.inputs = inputs;
        this.locationEstimator = locationEstimator;
        this.scaleEstimator = scaleEstimator;
        this.keepOutput = keepOutput;
        this.blockSize = blockSize;

        // In image mode the reference, width and height arguments are not stored, so reference
        // stays null and estimate() reads the size from the image.
        if (this.inputs != null) hasImage = true;
        else {
            hasImage = false;
            this.reference = reference;
            this.width = width;
            this.height = height;
        }
        this.skipScale = skipScale;
        this.margin = margin;
        // Supplied regions skip tiling in estimate() and change how the batch size is derived.
        if (regions != null) {
            this.regions = regions;
            hasRegions = true;
        }
        else {
            this.regions = null;
            hasRegions = false;
        }
        this.fullRange = fullRange;
    }

    /**
     * Returns a two-row array of locations and scales, each of length bandCount, or null once
     * cancelled. Scales are null when skipScale is set, and all zero when keepOutput is set,
     * because scaleFits then goes to outputs instead of being reduced.
     */
    protected double[][] estimate() {
        if (isCancelled()) return null;
        setProgress(1);
        Object[] calculationResults = null;

        if (hasImage) {
            width = ((BufferedImage) inputs[1]).getWidth();
            height = ((BufferedImage) inputs[1]).getHeight();
            bandCount =  ((BufferedImage) inputs[1]).getRaster().getNumBands();
        }
        else bandCount = 1;

        // Batch size: how many region tasks are submitted before this thread waits for them.
        int iterPerWorker = 0;
        int regionCount;
        if (keepOutput) outputs = new Object[11];
        // Rows 0 and 1 are replaced by the locations and scales at the end, so the bandCount-long
        // rows allocated here are never returned.
        double[][] eliminate = new double[2][bandCount];

        if(!hasRegions) {
            calculationResults = AnalyserMemory.computeTiles(width, height, blockSize, margin, fullRange);
            regions = (int[][]) calculationResults[0];
            gridWidth = (int) calculationResults[1];
            gridHeight = (int) calculationResults[2];
            gridCount = (int) calculationResults[3];
            gridStep = (int) calculationResults[4];
            calculationResults = null;
            // The first region's inclusive size, for example x 0..63 and y 0..63 giving 64 by 64,
            // is passed to allocateBlocks to get the batch size.
            iterPerWorker = AnalyserMemory.allocateBlocks(
                    regions[0][1] - regions[0][0] + 1,
                    regions[0][3] - regions[0][2] + 1,
                    bandCount, true, false);
        } else {
            // Bytes for one region: pixels times bands times 8 bytes per double times 2, for
            // example 64 * 64 * 3 * 8 * 2 = 196608. The batch size is how many such regions fit in
            // AnalyserMemory.maxMemory.
            long memoryNeeded = (regions[0][1] - regions[0][0] + 1)
                    * (regions[0][3] - regions[0][2] + 1)
                    * bandCount * 8 * 2;
            iterPerWorker = (int) (AnalyserMemory.maxMemory / memoryNeeded);
        }

        regionCount = regions.length;
        fitValues = new double[bandCount][regionCount];
        if(!skipScale) scaleFits = new double[bandCount][regionCount];
        int batchSize;
        // Compute the per-region locations in batches of workers.
        for(int iter = 0; iter < regionCount; iter += iterPerWorker) {
            // The last batch is trimmed to the regions left, for example 100 regions with a batch
            // size of 32 give batches of 32, 32, 32 and 4.
            if (iter + iterPerWorker > regionCount) {
                batchSize = regionCount - iter;
            } else {
                batchSize = iterPerWorker;
            }
            if (isCancelled()) return null;
            CalculationWorker[] workers =
                    new CalculationWorker[batchSize];
            for (int l = 0; l < batchSize; l++) {
                // Each task gets this estimator, its global region index iter + l and its slot l
                // within the batch.
                workers[l] = new CalculationWorker(this, iter + l, l);
                AstroPixelProcessor.executorA.submit(workers[l]);
            }
            for (int l = 0; l < batchSize; l++) {
                // Polls each task in order every millisecond instead of blocking in get(), so a
                // cancel of this estimate is seen while tasks are still running.
                while (!workers[l].isDone()) {
                    try {Thread.sleep(1);}catch (InterruptedException e) {}
                    if (isCancelled()) {
                        // On cancel, every task still held in the batch is cancelled with
                        // interruption.
                        for(int j = 0; j < workers.length; j++) {
                            if(workers[j] != null) {
                                workers[j].cancel(true);
                                workers[j] = null;
                            }
                        }
                        workers = null;
                    }
                    // Location progress fills 5..50, for example region 50 of 100 gives 5 + 45 *
                    // 0.5 = 27.
                    setProgress((int) (5 + 45 * (((iter + l) / (double) regionCount))));
                }
                try {
                    // get() raises the task's outcome. An interrupt, an ExecutionException or a
                    // cancelled task cancels the whole estimate, and an ExecutionException also
                    // shows an error dialog.
                    workers[l].get();
                } catch (InterruptedException e) {cancel(true);}
                catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("CalculateLokationInCropWorker"));
                    cancel(true);
                }
                catch (CancellationException e) {cancel(true);}
                // Dropping the finished task means the sweep below only cancels tasks that were
                // still held.
                workers[l] = null;
                if (isCancelled()) {
                    for(int j = 0; j < workers.length; j++) {
                        if(workers[j] != null) {
                            workers[j].cancel(true);
                            workers[j] = null;
                        }
                    }
                    workers = null;
                }
            }
            // Before the next batch starts, any task still held in this batch is cancelled.
            for(int j = 0; j < workers.length; j++) {
                if(workers[j] != null) {
                    workers[j].cancel(true);
                    workers[j] = null;
                }
            }
            workers = null;

            if (isCancelled()) return null;
        }
        if (subtractReference) {
            residualMap = new double[reference.length];
            // Spreads each grid cell's band-0 fit over every pixel of that cell's region, using
            // width as the row stride.
            for(int uppery = 0; uppery < gridHeight; uppery ++) {
                int offset = uppery * gridWidth;
                for(int upperx = 0; upperx < gridWidth; upperx ++) {
                    int zx = upperx + offset;
                    for(int y = regions[zx][2]; y <= regions[zx][3]; y++) {
                        int zy = width * y;
                        for(int x = regions[zx][0]; x <= regions[zx][1]; x++) {
                            residualMap[x + zy] = fitValues[0][zx];
                        }
                    }
                }
            }
            // Each entry then becomes the reference value minus the expanded fit at that pixel.
            for(int uppery = 0; uppery < reference.length; uppery++) {
                residualMap[uppery] = reference[uppery] - residualMap[uppery];
            }
        }
        double[] lokations;
        // Without keepOutput the per-region fits are reduced straight away and freed.
        if(!keepOutput) {
            lokations = computeLokations(fitValues);
            fitValues = null;
        } else {
            // Region centre by integer halving, for example x bounds 10..73 give 10 + 63 / 2 = 41.
            int[][] centers = new int[regions.length][2];
            for(int cx = 0; cx < regions.length; cx++) {
                centers[cx][0] = regions[cx][0] + (regions[cx][1] - regions[cx][0]) / 2;
                centers[cx][1] = regions[cx][2] + (regions[cx][3] - regions[cx][2]) / 2;
            }
            outputs[0] = centers;
            outputs[1] = MatrixOperations.copy(fitValues);
            outputs[3] = gridWidth;
            outputs[4] = gridHeight;
            outputs[5] = gridCount;
            outputs[6] = gridStep;
            // Slots 7 to 10 take the first region's min x and min y and the last region's max x
            // and max y.
            outputs[7] = regions[0][0];
            outputs[8] = regions[0][2];
            outputs[9] = regions[regions.length - 1][1];
            outputs[10] = regions[regions.length - 1][3];
            centers = null;
            // Locations are still computed in keepOutput mode, because the scale pass needs them.
            lokations = computeLokations(fitValues);
            fitValues = null;
        }
        double[] scales = null;
        if (!skipScale) {
            scales = new double[bandCount];
            // The scale pass batches its tasks exactly like the location pass, with the same
            // iterPerWorker.
            for (int iter = 0; iter < regionCount; iter += iterPerWorker) {
                if ((iter + iterPerWorker) > regionCount) {
                    batchSize = regionCount - iter;
                } else {
                    batchSize = iterPerWorker;
                }
                if (isCancelled()) return null;
                ChannelStatisticsWorker[] workers = new ChannelStatisticsWorker[batchSize];
                for (int l = 0; l < batchSize; l++) {
                    // Each scale task also gets the per-band locations computed above.
                    workers[l] = new ChannelStatisticsWorker(this, lokations, iter + l, l);
                    AstroPixelProcessor.executorA.submit(workers[l]);
                }

                for (int l = 0; l < batchSize; l++) {
                    while (!workers[l].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        if (isCancelled()) {
                            for(int j = 0; j < workers.length; j++) {
                                if(workers[j] != null) {
                                    workers[j].cancel(true);
                                    workers[j] = null;
                                }
                            }
                            workers = null;
                        }
                        // Scale progress fills 50..95 using the same index ratio as the location
                        // pass.
                        setProgress((int) (50 + 45 * (((iter + l) / (double) regionCount))));
                    }
                    try {
                        workers[l].get();
                    } catch (InterruptedException e) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("CalculateScaleInCropWorker"));
                        cancel(true);
                    } catch (CancellationException e) {
                        cancel(true);
                    }
                    workers[l] = null;
                    if (isCancelled()) {
                        for(int j = 0; j < workers.length; j++) {
                            if(workers[j] != null) {
                                workers[j].cancel(true);
                                workers[j] = null;
                            }
                        }
                        workers = null;
                    }
                }
                for(int j = 0; j < workers.length; j++) {
                    if(workers[j] != null) {
                        workers[j].cancel(true);
                        workers[j] = null;
                    }
                }
                workers = null;
                if (isCancelled()) return null;
            }
            // In keepOutput mode the raw scaleFits go to outputs slot 2 and scales keeps its
            // zeros.
            if(!keepOutput) {
                scales = computeScales(scaleFits);
                scaleFits = null;
            } else {
                outputs[2] = scaleFits;
                scaleFits = null;
            }
        }
        regions = null;
        setProgress(100);
        eliminate[0] = lokations;
        eliminate[1] = scales;
        lokations = null;
        scales = null;
        return eliminate;
    }

    /**
     * Runs on the event thread after estimate() and reports a task failure through a dialog. It
     * then releases inputs, the estimator names and the working arrays but keeps outputs and
     * residualMap until clearOutputs. computeLokations and computeScales read locationEstimator,
     * so they fail once this has run.
     */
    @Override
    public void done() {
        try {
            get();
        }
        catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
        }
        catch (CancellationException ignore) {}
        inputs = null;
        locationEstimator = null;
        scaleEstimator = null;
        fitValues = null;
        scaleFits = null;
        regions = null;
        reference = null;
    }

    public Object[] getOutputs() {
        return outputs;
    }

    public void clearOutputs() {
        outputs = null;
        residualMap = null;
    }

    /**
     * Keeps the values that are not NaN and exceed 0.000001, which drops zeros, negatives and NaN.
     * It returns the input array itself when every value passes, a new compacted array when only
     * some pass, and null when none pass or the input is empty.
     */
    private static double[] filterValid(double[] values) {
        double[] extractedSamples;
        int readyCount = 0;
        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (!Double.isNaN(values[i]) && values[i] > 0.000001) {
                readyCount++;
            }
        }
        if(readyCount > 0 && readyCount != values.length) {
            extractedSamples = new double[readyCount];
            int lastEncountered = 0;
            for (int i = 0; i < length; i++) {
                if (!Double.isNaN(values[i]) && values[i] > 0.000001) {
                    extractedSamples[lastEncountered] = values[i];
                    lastEncountered++;
                }
            }
        }
        else if(readyCount > 0 && readyCount == values.length) {
            extractedSamples = values;
        } else {
            extractedSamples = null;
        }
        return extractedSamples;
    }

    /**
     * Reduces each band's per-region fits to one number, choosing the method by locationEstimator.
     */
    public double[] computeLokations(double[][] fitValues) {
        double[] result = new double[fitValues.length];
       for (int i = 0; i < fitValues.length; i++) {
           // Black point: the valid values are sorted and the median of the lowest quarter is
           // taken. With 10 values 10 / 4 = 2 are used, with 3 values 3 / 4 = 0 so 3 / 2 = 1 is
           // used, and a single value is used alone.
           if(locationEstimator.equals("lokationForBlackPointCalculation")) {
               double[] sample = filterValid(fitValues[i]);
               // A band with no valid values gets a location of 0.
               if (sample == null) {
                   result[i] = 0;
               }
               else {
                   // When every value passed, filterValid returned the row itself, so this sort
                   // reorders fitValues[i] in place.
                   Arrays.sort(sample);
                   double[] extractedSamples;
                   int readyCount = sample.length / 4;
                   if (readyCount < 1) {
                       readyCount = sample.length / 2;
                       if (readyCount < 1) readyCount = sample.length;
                   }
                   extractedSamples = new double[readyCount];

                   for (int j = 0; j < readyCount; j++) {
                       extractedSamples[j] = sample[j];
                   }
                   sample = null;
                   result[i] = StatisticsUtils.median(extractedSamples, false);
                   extractedSamples = null;
               }
               sample = null;
           } else if(locationEstimator.equals("lokationForFlatCalculation")) {
               // Flat: the whole row, including NaN and non-positive entries, is passed to
               // StatisticsUtils.median without filtering.
               result[i] = StatisticsUtils.median(fitValues[i], false);
           } else {
               // Any other estimator name takes the median over the filtered values and gives 0
               // when none are valid.
               double[] sample = filterValid(fitValues[i]);
               if(sample == null) result[i] = 0;
               else result[i] = StatisticsUtils.median(sample, false);
               sample = null;
           }
        }
        return result;
    }

    /**
     * Filters each band with ArrayUtil.filterValid rather than the private filterValid above, and
     * gives 0 to a band with no sample.
     */
    public double[] computeScales(double[][] scaleFits) {
          double[] result = new double[scaleFits.length];
        for (int i = 0; i < scaleFits.length; i++) {
            double[] sample = ArrayUtil.filterValid(scaleFits[i]);
            if(sample == null) result[i] = 0;
            else {
                // With the flat location estimator the samples go to StatisticsUtils.mean,
                // otherwise to StatisticsUtils.median.
                if (locationEstimator.equals("lokationForFlatCalculation")) {
                    result[i] = StatisticsUtils.mean(sample);
                } else {
                    result[i] = StatisticsUtils.median(sample, false);
                }
            }
            sample = null;
        }
        return result;
    }

    @Override
    protected Object doInBackground() {
        return estimate();
    }
}
