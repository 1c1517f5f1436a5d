/*
 * Computes, for one tile of the owning RelativeSnrWorker, the sum of absolute deviations of valid
 * samples from each band's signal level, and how many samples were valid. It reads the tile's
 * bounds, the images and the signal levels from the owner, and uses AnalyserMemory buffer slot
 * bandIndex as scratch space. The sum and count for each band go into owner.sums[band][cropIndex].
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CropSumWorker extends SwingWorker {

    /**
     * cropIndex picks the tile in owner.cropRects and the cell in owner.sums. bandIndex is the
     * scratch slot in AnalyserMemory, and each worker running at the same time needs its own.
     */
    private int cropIndex;
    private int bandIndex;
    final RelativeSnrWorker owner;

    CropSumWorker(RelativeSnrWorker owner2, int cropID, int bandID) {
        owner = owner2;
        cropIndex = cropID;
        bandIndex = bandID;
    }

    protected Void sumSignal() {
        if (isCancelled()) {
            return null;
        }

        for (int band = 0; band < owner.bandCount; band++) {

            if (isCancelled()) {
                return null;
            }

            // Tile bounds are inclusive x0, x1, y0, y1, so x from 0 to 99 gives width 100.
            int width = owner.cropRects[cropIndex][1] - owner.cropRects[cropIndex][0] + 1;
            int height = owner.cropRects[cropIndex][3] - owner.cropRects[cropIndex][2] + 1;

            // The buffer is reallocated only when the tile size changes, so tiles of equal size
            // reuse it.
            if (width * height != AnalyserMemory.doubleBuffer[bandIndex][band].length) {
                AnalyserMemory.doubleBuffer[bandIndex][band] = null;
                AnalyserMemory.doubleBuffer[bandIndex][band] = new double[width * height];
            }

            SampleExtractor.readSamplesDouble(owner.cropRects[cropIndex][0], owner.cropRects[cropIndex][1], 
                    owner.cropRects[cropIndex][2], owner.cropRects[cropIndex][3], owner.images, band,
                    AnalyserMemory.doubleBuffer[bandIndex][band]);
            AnalyserMemory.doubleAuxBuffer[bandIndex][band] = null;
            // The valid samples (not NaN, above 1e-6) are kept in the auxiliary slot.
            AnalyserMemory.doubleAuxBuffer[bandIndex][band] = ArrayUtil.filterValid(AnalyserMemory.doubleBuffer[bandIndex][band]);

            // No valid samples (null) records a zero sum and zero count, so this crop adds nothing to
            // the band totals.
            if (AnalyserMemory.doubleAuxBuffer[bandIndex][band] != null) {
                double sum = 0.0d;
                int len = AnalyserMemory.doubleAuxBuffer[bandIndex][band].length;

                for (int pix = 0; pix < len; pix++) {
                    // Dividing this sum by the count later gives the mean absolute deviation from
                    // the band's signal level.
                    sum += Math.abs(AnalyserMemory.doubleAuxBuffer[bandIndex][band][pix] - owner.signalLevels[band]);
                }
                // Each worker writes only its own cropIndex cells, so parallel workers never touch
                // the same entries.
                owner.sums[band][cropIndex][0] = sum;
                owner.sums[band][cropIndex][1] = len;
            } else {
                owner.sums[band][cropIndex][0] = 0.0d;
                owner.sums[band][cropIndex][1] = 0.0d;
            }
        }
        return null;
    }

    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException ignoreException) {
        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("SumSignalInCropWorker"));
        } catch (CancellationException cancel) {
        }
    }

    @Override
    protected Object doInBackground() {
        return sumSignal();
    }
}
