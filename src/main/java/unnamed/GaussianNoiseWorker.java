/*
 * Estimates per-band noise statistics for an image, or for a single-band float array, on a Swing
 * background thread. computeEstimates splits the area into tiles and submits one
 * VignetteRegionWorker per tile to a shared executor, each holding a reference back to this
 * worker, in batches. It polls them while reporting progress, then reads each tile's entry from
 * the shared results table. Those per-tile figures are reduced to one sigma, median and count per
 * band. Cancellation during the run cancels unfinished tile workers and returns null, and done()
 * reports failures and drops large references.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class GaussianNoiseWorker extends SwingWorker {

    /**
     * When non-null, element 1 must be a BufferedImage that supplies width, height and band count,
     * and the whole array goes to StatisticsUtils.maxPixelValue.
     */
    Object[] inputs;
    /**
     * Indexed [band][tile]. Each entry is read back as an Object[] holding a Float at 0, a Float
     * at 2 and an Integer at 3, so every slot must be filled before collection.
     */
    Object[][] results;
    /**
     * Set to the input's maximum value before tiling; it is not the sigma that is returned.
     */
    float sigma;
    /**
     * Tile bounds from AnalyserMemory.computeTiles; elements 0..1 and 2..3 of a row are treated as
     * inclusive ranges when sizing the first tile.
     */
    int[][] blocks;
    boolean fromImage;
    
    float[] values; // contains input data values if fromImage is false
    int width;
    private int height;
    int numBands;
    private int levels;
    private boolean weighted;
    
    /**
     * A non-null inputs selects the image path and leaves values, width and height unused; levels
     * and weighted are kept for tiling in both paths.
     */
    public GaussianNoiseWorker (Object[] inputs, float[] values,
            int width, int height, int levels, boolean weighted) {
        
        this.inputs = inputs;
        
        if (this.inputs != null) {
            
            this.fromImage = true;
        } else {
            
            this.fromImage = false;
            
            this.values = values;
            this.width = width;
            this.height = height;
        }

        this.levels = levels;
        this.weighted = weighted;
    }
    
    protected Object[] computeEstimates() {

        if (this.isCancelled()) return null;
        int i;

        this.setProgress(1);

        // image workflow:
        if (fromImage) {

            // In the image path the size is only read now, from inputs[1], rather than in the
            // constructor.
            this.width = ((BufferedImage)this.inputs[1]).getWidth();
            this.height = ((BufferedImage)this.inputs[1]).getHeight();
            this.numBands = ((BufferedImage)this.inputs[1]).getRaster().getNumBands();
            this.sigma = (float)StatisticsUtils.maxPixelValue(this.inputs);

        } else {

            this.numBands = 1;
            this.sigma = StatisticsUtils.max(this.values);
        }

        // compute tile block size for tiling up the image:
        this.blocks = (int[][]) 
                AnalyserMemory.computeTiles(width, height, -1, levels, weighted)[0];

        int nBlocks = blocks.length;

        this.results = new Object[this.numBands][nBlocks];

        // nMax is how many tiles run at once, sized from the first tile's extent and the band
        // count. Example: nBlocks 10 and nMax 4 give batches starting at 0, 4 and 8, the last with
        // 2 workers.
        int nMax = AnalyserMemory.allocateBlocks(blocks[0][1]-blocks[0][0]+1, 
                blocks[0][3]-blocks[0][2]+1, this.numBands, false, true);

        VignetteRegionWorker[] regionWorkers;
        for (i = 0; i < nBlocks; i += nMax) {

            int nWorkers = nMax;

            // last group - different sized range
            if (i + nMax > nBlocks) {
                nWorkers = nBlocks - i;
            }

            regionWorkers = new VignetteRegionWorker[nWorkers];

            int j;
            for (j = 0; j < nWorkers; j++) {

                //create region workers:
                regionWorkers[j] =  new VignetteRegionWorker(this, i+j, j);
                // Each worker receives this instance, its global tile index i+j and its slot j
                // within the batch.
                AstroPixelProcessor.executorA.submit(regionWorkers[j]);
            }

            // Workers are awaited in submission order, polling every millisecond so cancellation
            // is noticed while a tile is still running.
            for (j = 0; j < nWorkers; j++) {

                while (!regionWorkers[j].isDone()){
                    try {

                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {}

                    // On cancel, unfinished workers in this batch are cancelled with interruption
                    // before returning null.
                    if (this.isCancelled()) {

                        for (int k = 0; k < regionWorkers.length; k++) {

                            if (regionWorkers[k] != null && !regionWorkers[k].isDone()){
                                regionWorkers[k].cancel(true);
                            }
                            regionWorkers[k] = null;
                        }
                        regionWorkers = null;
                        return null;
                    }
                    // Progress runs from 5 to 95 by tiles reached; with i+j = 5 of 10 tiles it
                    // reports 5 + 90*0.5 = 50.
                    this.setProgress((int)(5d + 90d*((float)(i+j)/(float)nBlocks)));
                }

                try {
                    // get() rethrows a worker's failure. Any failure cancels this worker, and the
                    // check below then abandons the run.
                    regionWorkers[j].get();
                    regionWorkers[j] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e){
                    WorkerErrorDialog.showWorkerError(e, 
                        new String("MRSGaussianNoiseEstimateInCropWorker"));
                    this.cancel(true);
                } catch (java.util.concurrent.CancellationException e){
                    this.cancel(true);
                }

                if (this.isCancelled()) {

                    regionWorkers = null;
                    return null;
                }
            }
            regionWorkers = null;
        }
        blocks = null;
        // These locals shadow the sigma field, and element 1 of each tile result is never read.
        float[][] sigma = new float[this.numBands][nBlocks];
        float[][] median = new float[this.numBands][nBlocks];
        int[][] count = new int[this.numBands][nBlocks];
            
        // collect the per-tile results
        for (i = 0; i < this.numBands; i++){

            for (int j = 0; j < nBlocks; j++){

                Object[] values = (Object[])this.results[i][j];

                sigma[i][j] = (Float)values[0];
                median[i][j] = (Float)values[2];
                count[i][j] = (Integer)values[3];
                values = null;
            }
        }
        this.results = null;
        
        if (this.isCancelled()) return null;

        // Each reducer collapses a band's row of per-tile values into one number, so all three
        // returned arrays have length numBands.
        float[] computedSigma = this.computeSigmas(sigma);
        float[] computedMedian = this.computeMedians(median);
        int[] totalCount = this.computeCounts(count);
        Object[] objReturn = new Object[] {computedSigma, computedMedian, totalCount};
        computedSigma = null; computedMedian = null; totalCount = null;
        
        this.setProgress(100);
        
        return objReturn;
    }

    @Override
    public void done(){

        // get() brings an exception thrown in doInBackground to a dialog, while interruption and
        // cancellation end silently.
        try {

            this.get();

        } catch (InterruptedException e) {
        } catch (ExecutionException e){
            WorkerErrorDialog.showWorkerError(e, 
                    new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
        } catch (java.util.concurrent.CancellationException e){
        }

        inputs = null;
        this.results = null;
        blocks = null;
        values = null;
    }

    /**
     * For each band, the per-tile values are sigma-clipped with the second configured clip mode,
     * and the median of what survives is returned, or 0 when the clip returns null.
     */
    public float[] computeSigmas(float[][] values){
        
        int i;
        float[] computedSigma = new float[values.length];
        float median;
        for (i = 0; i < values.length; i++){

            float[] values0 = ArrayUtil.sigmaClip
                    (AstroPixelProcessor.clipModes[1], values[i], 1, 3f, 3f, true);

            if (values0 == null){

                computedSigma[i] = 0f;
            } else {

                // in this case, use the median

                median = StatisticsUtils.median(values0, false);

                computedSigma[i] = median;
            }
            values0 = null;
        }
        
        return computedSigma;
    }

    
    
    /**
     * Each band's result is the mean of its valid per-tile medians as kept by
     * ArrayUtil.filterValid, or 0 when the filter returns null.
     */
    public float[] computeMedians(float[][] values){
        
        float[] computedMedian = new float[values.length];
        for (int i = 0; i < values.length; i++){

            float[] values0 = ArrayUtil.filterValid(values[i]);

            if (values0 == null){

                computedMedian[i] = 0f;
            } else {

                // in this case, use the mean

                computedMedian[i] = StatisticsUtils.mean(values0);
            }
            values0 = null;
        }
        
        return computedMedian;
    }
    
    /**
     * StatisticsUtils.mean takes an int array here and its result is stored as int, so each band
     * holds the mean tile count rather than a sum.
     */
    public int[] computeCounts(int[][] values){
        
        int[] totalCount = new int[values.length];
        for (int i = 0; i < values.length; i++){

            int[] values0 = ArrayUtil.filterValid(values[i]);

            if (values0 == null){

                totalCount[i] = 0;
            } else {

                // in this case, use the average count over all bins

                totalCount[i] = StatisticsUtils.mean(values0);
            }
            values0 = null;
        }
        
        return totalCount;
    }
    
    /**
     * Runs off the event thread; the returned array, or null after cancellation, is what get()
     * yields in done().
     */
    @Override
    protected Object doInBackground() {

        Object[] returnObject = this.computeEstimates();

        return returnObject;
    }
}
