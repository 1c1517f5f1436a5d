/*
 * Works out Local Normalization Correction rejection data one frame at a time. For each frame it
 * writes every band from the integration map into the image held in arguments[1], runs a
 * LokationAndScaleEstimateWorker on the shared executor and polls until that worker finishes. It
 * keeps the estimator's first row of values as the reference when the frame index equals
 * correctionSize. Afterwards it packs counters from the first frame's outputs and a per-frame,
 * per-band tile mask into a two-element result. Progress goes both to ConsolePanel and to the
 * progress monitor, and done() reports how the run ended and releases the arguments.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class LncRejectionWorker extends SwingWorker
{

    final IntegrationWorker settings;
    /**
     * Shared with every estimator worker; element 1 must be a BufferedImage, and its raster is
     * overwritten for each frame.
     */
    private Object[] arguments;

    LncRejectionWorker(IntegrationWorker settings, Object[] arguments)
    {
        super();
        this.settings = settings;
        this.arguments = arguments;
    }

    protected Object[] computeRejectionParameters()
    {

        ConsolePanel.writeLineMarkingStart(IntegrationWorker.logPrefix + " LNC rejection parameters: starting Local Normalization Correction outlier rejection integration...");
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, IntegrationWorker.logPrefix + " LNC rejection parameters: starting Local Normalization Correction outlier rejection integration...", null, 0, 0);

        // These fixed estimator choices are passed unchanged to every estimator worker.
        final String selectedLocationEstimate = "lokationForLNCRejection";
        final String selectedTypeEstimate = AstroPixelProcessor.scaleEstimators[1];
        final boolean selectedTypeParallelTerms = true;

        if (isCancelled()) {
            return null;
        }

        float[] pixels = new float[IntegrationWorker.pixelCount];

        // Each entry is replaced by the array that the frame's estimator returns from getOutputs.
        Object[][] tmpRejectionParameters = new Object[settings.frameCount][2];

        // These counters are filled only from frame 0's outputs, at indices 3 to 10.
        int iterations = 0, iterationLimit = 0, tableOverflow = 0, nearestRadialDistance = 0, farthestRadialDistance = 0, maskBufferWriteFailure = 0, maskMetadataFailure = 0, highClipOffset = 0;
        int minimumSizeClippingLimit = 128;

        for (int p = 0; p < settings.frameCount; p++) {

            if (isCancelled()) {
                return null;
            }

            ConsolePanel.replaceLastLine(IntegrationWorker.logPrefix + " LNC rejection parameters: analysing light " + (p + 1));
            IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC rejection parameters: analysing light " + (p + 1), null, 0, 0);

            for (int b = 0; b < IntegrationWorker.bandCount; b++) {

                if (isCancelled()) {
                    return null;
                }

                // Band b of frame p starts at b * pixelCount; setSamples then fills the whole
                // imageWidth by height area of that band, so pixelCount must equal imageWidth *
                // height.
                IntegrationWorker.integrationMap.readFloats(b * IntegrationWorker.pixelCount, IntegrationWorker.pixelCount, p, pixels);
                ((BufferedImage) this.arguments[1]).getRaster().setSamples(0, 0, IntegrationWorker.imageWidth, IntegrationWorker.height, b, pixels);

            }

            LokationAndScaleEstimateWorker worker = new LokationAndScaleEstimateWorker(this.arguments, null, selectedLocationEstimate, selectedTypeEstimate, true, minimumSizeClippingLimit, -1, -1, selectedTypeParallelTerms, 0, null, false);
            IntegrationController.locationScaleExecutor.submit(worker);

            // If this worker is cancelled while it waits, the estimator is cancelled too, so it
            // does not keep running on the executor.
            while (!worker.isDone()) {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // ignore and see if we are done!
                }

                if (isCancelled()) {
                    worker.cancel(true);
                    worker = null;
                    return null;
                }

            }

            double[][] difValues = null;
            try {
                difValues = (double[][]) worker.get();
                // Only the frame whose index equals correctionSize supplies referenceValues; for
                // other frames the result of get() is discarded here, and their data is read
                // through getOutputs below.
                if (p == settings.correctionSize) {
                    settings.referenceValues = difValues[0];
                }
                difValues = null;
            } catch (InterruptedException iE) {
                // Any failure cancels this worker, so the isCancelled check that follows returns
                // null rather than reading incomplete outputs.
                this.cancel(true);
            } catch (ExecutionException eE) {
                WorkerErrorDialog.showWorkerError(eE, new String("LokationAndScaleEstimateWorker"));
                this.cancel(true);
            } catch (CancellationException eC) {
                this.cancel(true);
            }

            if (isCancelled()) {
                return null;
            }

            tmpRejectionParameters[p] = worker.getOutputs();

            if (p == 0) {
                iterations = (Integer) tmpRejectionParameters[p][3];
                iterationLimit = (Integer) tmpRejectionParameters[p][4];
                tableOverflow = (Integer) tmpRejectionParameters[p][5];
                nearestRadialDistance = (Integer) tmpRejectionParameters[p][6];
                farthestRadialDistance = (Integer) tmpRejectionParameters[p][7];
                maskBufferWriteFailure = (Integer) tmpRejectionParameters[p][8];
                maskMetadataFailure = (Integer) tmpRejectionParameters[p][9];
                highClipOffset = (Integer) tmpRejectionParameters[p][10];
            }

            worker.clearOutputs();

        }

        Object[] rejectionParameters = new Object[2];

        // Order of the counters: iterations, iteration limit, table overflow, nearest and farthest
        // radial distance, mask buffer write failure, mask metadata failure, high clip offset.
        rejectionParameters[0] = new int[] { iterations, iterationLimit, tableOverflow, nearestRadialDistance, farthestRadialDistance, maskBufferWriteFailure, maskMetadataFailure, highClipOffset };

        // Layout is [frame][band][row][tile]: rows 0 and 1 hold the two tile location values, row
        // 2 holds that band's difference value, and row 3 stays 0.
        double[][][][] rejectionMask = new double[settings.frameCount][IntegrationWorker.bandCount][][];
        int tileCount = -1;

        for (int p = 0; p < settings.frameCount; p++) {

            int[][] tileLokations = (int[][]) tmpRejectionParameters[p][0];
            double[][] difValues = (double[][]) tmpRejectionParameters[p][1];

            // The tile count comes from each frame's own locations, so frames may differ in size.
            tileCount = tileLokations.length;

            for (int b = 0; b < IntegrationWorker.bandCount; b++) {
                rejectionMask[p][b] = new double[4][tileCount];
                for (int t = 0; t < tileCount; t++) {
                    rejectionMask[p][b][0][t] = tileLokations[t][0];
                    rejectionMask[p][b][1][t] = tileLokations[t][1];
                    rejectionMask[p][b][2][t] = difValues[b][t];
                }
            }
            tileLokations = null;
            difValues = null;

        }

        rejectionParameters[1] = rejectionMask;

        return rejectionParameters;
    }

    @Override
    public void done()
    {
        // get() rethrows how the background run ended; an interrupt is logged only to ConsolePanel
        // and not to the progress monitor.
        try {
            get();
            ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC rejection parameters: finished succesfully");
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC rejection parameters: finished succesfully", null, 0, 0);
        } catch (InterruptedException iE) {
            ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC rejection parameters: was interrupted");
        } catch (ExecutionException eE) {
            ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC rejection parameters: encountered an execution exeption");
            WorkerErrorDialog.showWorkerError(eE, new String("LNCRejectionWorker"));
        } catch (CancellationException eC) {
            ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC rejection parameters: was cancelled");
        }
        // Drops the reference to the arguments, including the image, whatever the outcome.
        this.arguments = null;
    }

    @Override
    protected Object doInBackground()
    {
        return this.computeRejectionParameters();
    }

}
