/*
 * Computes per-band noise figures for one of two inputs: an image set, whose entry 1 gives the
 * size and band count, or a single-band sample array with a given width and height. compute finds
 * the maximum value and asks AnalyserMemory for tile boundaries and a batch size. It then runs one
 * RowRegionWorker per tile on the shared executor, a batch at a time, each handed this worker and
 * its tile index. When all batches are done it reads the per-tile statistics from results and
 * reduces each band to a clipped median, a mean level and a mean count. A cancel at any point
 * makes compute return null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Estimates per-band noise by splitting the image into tiles, running a RowRegionWorker on each
 * tile, and then combining the per-tile statistics.
 */
public class MultiResolutionNoiseEstimateWorker extends SwingWorker {
    Object[] images;
    double estimate;
    /**
     * Per-band, per-tile statistics indexed [band][tile]; after the tasks finish, each entry is
     * read as an Object[] holding Double values at indexes 0 and 2 and an Integer at index 3.
     */
    Object[][] results;
    int numBands;
    boolean hasImage;
    double[] samples;
    int width;
    private int height;
    private int level;
    private boolean cropped;
    /**
     * Per-tile int boundary arrays from computeTiles; the first tile's spans [1]-[0]+1 and
     * [3]-[2]+1 size the batches, and the table is dropped once every task is done.
     */
    int[][] boundaries;

    /**
     * When images is non-null, the samples, width and height arguments are not stored, and compute
     * reads width, height and band count from images[1].
     */
    public MultiResolutionNoiseEstimateWorker(Object[] images, double[] samples, int width, int height, int level, boolean cropped) {
        this.images = images;

        if (this.images != null)
        {
            this.hasImage = true;
        }
        else
        {
            this.hasImage = false;
            this.samples = samples;
            this.width = width;
            this.height = height;
        }

        this.level = level;
        this.cropped = cropped;
    }

    protected Object[] compute()
    {
        if (this.isCancelled())
        {
            return null;
        }
        else
        {
            this.setProgress(1);
            if (this.hasImage) {
                // images[1] must be a BufferedImage; its size and band count fix the tiling and
                // the first dimension of results.
                this.width = ((BufferedImage) this.images[1]).getWidth();
                this.height = ((BufferedImage) this.images[1]).getHeight();
                this.numBands = ((BufferedImage) this.images[1]).getRaster().getNumBands();
                this.estimate = StatisticsUtils.maxPixelValue(this.images);
            }
            else
            {
                this.numBands = 1;
                this.estimate = StatisticsUtils.max(this.samples);
            }

            // Only element 0 of the tiling result, the boundary table, is kept.
            Object[] tileData = AnalyserMemory.computeTiles(this.width, this.height, -1, this.level, this.cropped);
            this.boundaries = (int[][]) tileData[0];
            tileData = null;
            int totalTiles = this.boundaries.length;
            this.results = new Object[this.numBands][totalTiles];
            // The batch size comes from the first tile's extent alone, and every batch uses that
            // same limit.
            int maxTasks = AnalyserMemory.allocateBlocks(this.boundaries[0][1] - this.boundaries[0][0] + 1, this.boundaries[0][3] - this.boundaries[0][2] + 1, this.numBands, false, false);

            // Tiles run in batches of maxTasks: with 10 tiles and maxTasks 4, batches start at 0,
            // 4 and 8 and hold 4, 4 and 2 tasks, and each batch is finished before the next is
            // submitted.
            for (int startTask = 0; startTask < totalTiles; startTask += maxTasks)
            {
                int taskCount = maxTasks;
                if (startTask + maxTasks > totalTiles)
                {
                    taskCount = totalTiles - startTask;
                }

                RowRegionWorker[] tasks = new RowRegionWorker[taskCount];
                int i;
                for (i = 0; i < tasks.length; ++i)
                {
                    // Each task gets its global tile index startTask + i and its slot i within the
                    // current batch.
                    tasks[i] = new RowRegionWorker(this,startTask + i, i);
                    AstroPixelProcessor.executorA.submit(tasks[i]);
                }
                for (i = 0; i < tasks.length; ++i)
                {
                    // Tasks are awaited in submission order, with a poll every millisecond; an
                    // interrupt during the sleep is ignored, so only the cancel check ends the
                    // wait early.
                    while (!tasks[i].isDone())
                    {
                        try
                        {
                            Thread.sleep(1L);
                        }
                        catch (InterruptedException ex)
                        {
                        }

                        if (this.isCancelled())
                        {
                            // On cancel, every unfinished task in the current batch is cancelled
                            // and all task references are released before null is returned.
                            for (int j = 0; j < tasks.length; ++j)
                            {
                                if (tasks[j] != null && !tasks[j].isDone())
                                {
                                    tasks[j].cancel(true);
                                }

                                tasks[j] = null;
                            }

                            tasks = null;
                            return null;
                        }

                        // Progress climbs from 5 towards 95 by tile position: waiting on tile 5 of
                        // 10 reports 5 + 90 * 0.5 = 50.
                        this.setProgress((int) (5.0D + 90.0D * ((double) (startTask + i) / (double) totalTiles)));
                    }

                    try
                    {
                        // get rethrows a task's failure; an interrupt, a task exception (after the
                        // error dialog) or a cancelled task each cancel this whole worker, and the
                        // check below then returns null.
                        tasks[i].get();
                        tasks[i] = null;
                    }
                    catch (InterruptedException ex)
                    {
                        this.cancel(true);
                    }
                    catch (ExecutionException ex)
                    {
                        WorkerErrorDialog.showWorkerError(ex, new String("MRSGaussianNoiseEstimateInCropWorker"));
                        this.cancel(true);
                    }
                    catch (CancellationException ex)
                    {
                        this.cancel(true);
                    }
                    if (this.isCancelled())
                    {
                        return null;
                    }
                }
                tasks = null;
            }
            this.boundaries = null;
            // Unpacks indexes 0, 2 and 3 of every tile's statistics into per-band arrays; index 1
            // is not read.
            double[][] gaussianSigmas = new double[this.numBands][totalTiles];
            double[][] levelEstimates = new double[this.numBands][totalTiles];
            int[][] thresholdValues = new int[this.numBands][totalTiles];
            int i;
            int tile;
            for (i = 0; i < this.numBands; ++i) {
                for (tile = 0; tile < totalTiles; ++tile) {
                    Object[] stats = (Object[]) this.results[i][tile];
                    gaussianSigmas[i][tile] = (Double) stats[0];
                    levelEstimates[i][tile] = (Double) stats[2];
                    thresholdValues[i][tile] = (Integer) stats[3];
                    stats = null;
                }
            }

            this.results = null;
            if (this.isCancelled())
            {
                return null;
            }
            else
            {
                // The result holds, in order, a double[] from computeGaussianNoise, a double[]
                // from computeNoiseLevels and an int[] from computeCounts, each with one entry per
                // band.
                Object[] results = new Object[3];
                results[0] = this.computeGaussianNoise(gaussianSigmas);
                results[1] = this.computeNoiseLevels(levelEstimates);
                results[2] = this.computeCounts(thresholdValues);

                gaussianSigmas = null;
                levelEstimates = null;
                thresholdValues = null;
                this.setProgress(100);
                return results;
            }
        }
    }

    /**
     * Runs once the work ends, whether it succeeded, failed or was cancelled; get turns an
     * exception thrown by compute into an error dialog, and the large arrays are released in every
     * case.
     */
    @Override
    public void done()
    {
        try
        {
            this.get();
        }
        catch (InterruptedException ex)
        {
        }
        catch (ExecutionException ex)
        {
            WorkerErrorDialog.showWorkerError(ex, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
        }
        catch (CancellationException ex)
        {
        }

        this.images = null;
        this.results = null;
        this.boundaries = null;
        this.samples = null;
    }

    /**
     * Reduces each band's tile values to one number: a sigma clip using clipModes[1] and the
     * listed arguments, then the median of what survives. The result has one entry per band.
     */
    public double[] computeGaussianNoise(double[][] gaussianNoise)
    {
        double[] gaussianNoiseEstimate = new double[gaussianNoise.length];

        for (int i = 0; i < gaussianNoise.length; ++i)
        {
            double[] validGaussianNoise = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1],
                    gaussianNoise[i],
                    1,
                    3.0D,
                    3.0D,
                    true);

            // sigmaClip may return null, for example when no tile survives clipping, and the
            // estimate is then 0.
            if (validGaussianNoise == null)
            {
                gaussianNoiseEstimate[i] = 0.0D;
            }
            else
            {
                gaussianNoiseEstimate[i] = StatisticsUtils.median(validGaussianNoise, false);
            }

            validGaussianNoise = null;
        }

        return gaussianNoiseEstimate;
    }

    /**
     * For each band, averages the entries that filterValid returns; a null from filterValid gives
     * 0.
     */
    public double[] computeNoiseLevels(double[][] noiseLevels) {
        double[] noiseLevelEstimates = new double[noiseLevels.length];

        for (int i = 0; i < noiseLevels.length; ++i) {
            double[] sigmaArrayNoNaN = ArrayUtil.filterValid(noiseLevels[i]);
            if (sigmaArrayNoNaN == null) {
                noiseLevelEstimates[i] = 0.0D;
            } else {
                noiseLevelEstimates[i] = StatisticsUtils.mean(sigmaArrayNoNaN);
            }

            sigmaArrayNoNaN = null;
        }

        return noiseLevelEstimates;
    }

    /**
     * Applies the same reduction as computeNoiseLevels to the int counts and stores each band's
     * mean as an int; a null from filterValid gives 0.
     */
    public int[] computeCounts(int[][] thresholdCounts)
    {
        int[] countEstimates = new int[thresholdCounts.length];
        for (int i = 0; i < thresholdCounts.length; ++i) {
            int[] sigmaArrayNoNaN = ArrayUtil.filterValid(thresholdCounts[i]);
            if (sigmaArrayNoNaN == null) {
                countEstimates[i] = 0;
            } else {
                countEstimates[i] = StatisticsUtils.mean(sigmaArrayNoNaN);
            }
        }
        return countEstimates;
    }

    @Override
    protected Object doInBackground()
    {
        return this.compute();
    }
}
