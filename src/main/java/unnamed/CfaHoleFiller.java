/*
 * Fills zero-valued pixels of the image in inputs[1] from their nonzero neighbours, one raster
 * band at a time. For each band the samples are copied into the shared samples array, the rows are
 * split into stride-sized ranges, and each range goes to a CfaHoleFillerWorker on the shared
 * executor; the method then polls until every worker is finished and writes the array back to the
 * raster. Workers reach width, height, samples and filledCount through their owner reference, so
 * these fields must be set before any worker is created. If this task is cancelled or a worker
 * fails, the remaining workers are cancelled and null is returned; otherwise the same inputs array
 * comes back with the image changed in place.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CfaHoleFiller extends SwingWorker {

    /**
     * Only element 1 is read, and it must be a BufferedImage; done() drops the reference.
     */
    private Object[] inputs;
    /**
     * Holds one band in row-major order, index row*width+col; workers read and overwrite it in
     * place while a band is processed.
     */
    double[] samples;
    int width;
    int height;
    private int bands;
    /**
     * Counts the pixels given a value over all bands; fillHoles resets it at the start of each
     * run.
     */
    long filledCount = 0;

    public long getFilledCount() {
        return filledCount;
    }

    public CfaHoleFiller(Object[] inputs) {
        this.inputs = inputs;
    }

    // fills zero pixels of the image in inputs[1] band by band, split over row workers
    protected Object[] fillHoles() {

        if (isCancelled()) return null;
        setProgress(1);
        int i,j;

        int processors = AstroPixelProcessor.threadCount;
        width = ((BufferedImage)inputs[1]).getWidth();
        height = ((BufferedImage)inputs[1]).getHeight();
        bands = ((BufferedImage)inputs[1]).getRaster().getNumBands();
        // Adding one makes processors*stride at least height, so no row is left out. Example:
        // height 1000 and 8 threads give stride 126 and ranges 0-126 up to 882-1008; the worker
        // clamps the last end to height-1.
        int stride = (height / processors)+1;
            int[][] bounds = new int[processors][2];
            for (i=0; i < processors; i++) {
                bounds[i][0] = i*stride;
                bounds[i][1] = i*stride+stride;
            }
        filledCount = 0;
        // A single buffer of width*height values is reused for every band.
        samples = new double[width*height];
        setProgress(5);

        for (int band = 0; band < bands; band++) {

            ((BufferedImage)inputs[1]).getRaster().getSamples(0, 0, width, height, band, samples);
            // New workers are built for each band because a SwingWorker can run only once.
            CfaHoleFillerWorker[]  holeFiller = new CfaHoleFillerWorker[processors];
            for (j=0; j < processors; j++) {
                holeFiller[j] = new CfaHoleFillerWorker(this, bounds[j][0], bounds[j][1]);
                AstroPixelProcessor.executorH.submit(holeFiller[j]);
            }
            // Workers are awaited in order, polling every millisecond, and a band is written back
            // only after all have finished.
            for (j=0; j < processors; j++) {
                while (!holeFiller[j].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) { // parent is cancelling
                        // An interrupt while sleeping means this task is being cancelled:
                        // unfinished workers are cancelled and null is returned. Bands already
                        // written back stay changed in the raster.
                        if (holeFiller != null) {
                            for (j = 0; j < processors; j++) {
                                if (holeFiller[j] != null) {
                                    if (!holeFiller[j].isDone()) holeFiller[j].cancel(true);
                                    holeFiller[j] = null;
                                }
                            }
                            holeFiller = null;
                        }
                        return null;
                    }
                    // Only worker 0 drives progress while waiting; at worker progress 50 this
                    // reports 5+45=50.
                    if (j == 0) setProgress((int) (5 + 0.9 * holeFiller[j].getProgress()));
                }
                try {
                    // get() rethrows a worker's failure wrapped in ExecutionException; each
                    // failure cancels this task so the check below stops the run.
                    holeFiller[j].get();
                    holeFiller[j] = null;
                } catch (InterruptedException interruptedException) {
                    cancel(true);
                } catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, "DrizzleHoleFillerWorker");
                    cancel(true);
                } catch (CancellationException cancellationException) {
                    cancel(true);
                }
                // After cancel(true) isCancelled() is true, so any worker still running is
                // cancelled before null is returned.
                if (isCancelled()) {
                    if (holeFiller != null) {
                        for (j = 0; j < processors; j++) {
                            if (holeFiller[j] != null) {
                                if (!holeFiller[j].isDone()) holeFiller[j].cancel(true);
                                holeFiller[j] = null;
                            }
                        }
                        holeFiller = null;
                    }
                    return null;
                }
            }

            ((BufferedImage) inputs[1]).getRaster().setSamples(0, 0, width, height, band, samples);
            // Progress per finished band: with 3 bands it is 35 after the first band and 95 after
            // the last, capped at 100.
            setProgress(Math.min((int) (5 + (((band +1.0)/bands) * 90.0)), 100));
        }
            setProgress(100);
            samples = null;

        return inputs;
    }

    /**
     * Runs after the background work ends; get() brings a background exception up as an error
     * dialog, and the inputs and samples references are released in every case.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException interruptedException) {
            //ignore
        } catch (ExecutionException executionException) {
            WorkerErrorDialog.showWorkerError(executionException, "CFAHoleFiller");
        } catch (CancellationException cancellationException) {
            // ignore
        }

        inputs = null;
        samples = null;

    }

    @Override
    protected Object doInBackground() {

        return fillHoles();
    }
}
