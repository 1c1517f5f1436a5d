/*
 * Subtracts a master bias frame from a band of rows of a light frame on a Swing background thread,
 * so several workers can each take their own row range of the same image. At each pixel, the
 * master bias value at the same position is subtracted and the shared pedestal level is added. The
 * result goes through the processor's clampAndCount. It is written back into the light image only
 * when the processor's pedestalActive flag is set. Mono lights use band 0 of both images, while
 * color lights subtract either one mono bias value from all three channels or the matching bias
 * channel. Progress runs from 1 to 100, and cancellation is checked after every row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BiasCalibratorWorker extends SwingWorker {

    /**
     * First row to process, inclusive. The constructor does not check it.
     */
    private int rowStart;
    /**
     * End row, exclusive.
     */
    private int rowEnd;
    final CalibrationWorker2 processor;

    /**
     * The end row is capped at the processor's calibHeight. For example, a range of 900 to 1100 on
     * a 1000-row frame processes rows 900 to 999 only.
     */
    BiasCalibratorWorker(CalibrationWorker2 pro, int rowStart, int rowEnd) {
        processor = pro;
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        if (this.rowEnd > processor.calibHeight) {
            this.rowEnd = processor.calibHeight;
        }
    }

    protected Void processRows() {
        if (isCancelled()) {
            return null;
        }
        // Progress starts at 1 before any pixel is touched, so 0 means only that the worker has
        // not begun.
        setProgress(1);
        int row;
        int c;
        double sample;
        double master;
        double biased;

        // Any lightBands value other than 1 or 3 skips all pixel work and goes straight to the
        // final progress of 100. So does a color light with a biasBands value other than 1 or 3.
        if (processor.lightBands == 1) {//mono light frame
            for (row = rowStart; row < rowEnd; row++) {
                for (c = 0; c < processor.calibWidth; c++) {
                    //calibrate the frame by subtracting the master bias level
                    sample = ((BufferedImage) processor.imageData[1]).getRaster().getSampleDouble(c, row, 0);
                    master = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(c, row, 0);
                    // Unlike the color branches, mono samples of zero are not skipped here and
                    // still get the bias subtracted.
                    biased = processor.clampAndCount(sample - master + CalibrationWorker2.pedestalLevel, processor.normalizedLevel, processor.adaptivePedestal, c, row);
                    if (processor.pedestalActive) {//write result back to the image
                        ((BufferedImage) processor.imageData[1]).getRaster().setSample(c, row, 0,  biased);
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // Row progress is scaled into 1 to 99. For rows 0 to 100, row 50 gives 1 + 98 *
                // 0.5 = 50. The setProgress(100) after the loop marks completion.
                setProgress((int) (1 + 98 * (((double) row - rowStart) / ((double) rowEnd - rowStart))));
            }

        } else if (processor.lightBands == 3) {//color light frame
            if (processor.biasBands == 1) {//mono master bias
                for (row = rowStart; row < rowEnd; row++) {
                    for (c = 0; c < processor.calibWidth; c++) {
                        // The mono bias value is read once per column and reused for all three
                        // color channels.
                        master = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(c, row, 0);
                        for (int chan = 0; chan < processor.lightBands; chan++) {
                            //calibrate the frame by subtracting the master bias level
                            sample = ((BufferedImage) processor.imageData[1]).getRaster().getSampleDouble(c, row, chan);
                            //skip zero-valued pixels
                            if (sample != 0) {
                                // clampAndCount receives the pixel coordinates but not the
                                // channel, so all channels of one pixel report the same position.
                                biased = processor.clampAndCount(sample - master + CalibrationWorker2.pedestalLevel, processor.normalizedLevel, processor.adaptivePedestal, c, row);
                                if (processor.pedestalActive) {
                                    //write result back to the image
                                    ((BufferedImage) processor.imageData[1]).getRaster().setSample(c, row, chan,  biased);
                                }
                            }
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    setProgress((int) (1 + 98 * (((double) row - rowStart) / ((double) rowEnd - rowStart))));
                }

            } else if (processor.biasBands == 3) {//color master bias
                for (row = rowStart; row < rowEnd; row++) {
                    for (c = 0; c < processor.calibWidth; c++) {
                        for (int chan = 0; chan < processor.lightBands; chan++) {
                            //calibrate the frame by subtracting the master bias level
                            sample = ((BufferedImage) processor.imageData[1]).getRaster().getSampleDouble(c, row, chan);
                            //skip zero-valued pixels
                            if (sample != 0) {
                                // The bias is read from the same channel as the sample, and only
                                // for nonzero samples.
                                master = ((BufferedImage) CalibrationWorker2.masterBias[1]).getRaster().getSampleDouble(c, row, chan);
                                biased = processor.clampAndCount(sample - master + CalibrationWorker2.pedestalLevel, processor.normalizedLevel, processor.adaptivePedestal, c, row);
                                if (processor.pedestalActive) {
                                    //write result back to the image
                                    ((BufferedImage) processor.imageData[1]).getRaster().setSample(c, row, chan,  biased);
                                }
                            }
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    setProgress((int) (1 + 98 * (((double) row - rowStart) / ((double) rowEnd - rowStart))));
                }
            }
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    @Override
    public void done() {
        // get() rethrows whatever processRows threw. Only execution failures are shown to the
        // user; interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("BiasCalibratorBufferedImageWorker"));
        } catch (CancellationException e) {
        }

    }

    @Override
    protected Object doInBackground() {
        return processRows();
    }
}
