package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Green pass of the adaptive X-Trans demosaic for byte samples. For every 6x6 tile whose
 * first row lies in [startRow, endRow) it fills the green sample of the 8 red and 8 blue sites in
 * image.byteData, in place. The red/blue pass runs after all green slices have finished and uses
 * this green as its guide, so the two passes must not be merged.
 */
class ByteAdaptiveXTransGreenDemosaicWorker2 extends SwingWorker {
    /**
     * Tile rows are clamped to [6, height - 6), leaving one tile of margin for the reads up to
     * two rows and two pixels away from a site.
     */
    private int startRow, endRow;
    final DemosaicAdaptiveXTransWorker image;

    ByteAdaptiveXTransGreenDemosaicWorker2(DemosaicAdaptiveXTransWorker image, int startRow, int endRow) {
        this.image = image;
        this.startRow = startRow;
        // Clamped so every neighbour read stays inside the array.
        if (this.startRow < 6)
            this.startRow = 6;
        this.endRow = endRow;
        if (this.endRow > image.height - 6)
            this.endRow = image.height - 6;
    }

    protected Void demosaic() {
        if (isCancelled())
            return null;
        setProgress(1);
        // One pixel step and one row step in array elements.
        final int h = image.channels;
        final int v = image.rowStride;
        for (int row = startRow; row < endRow; row += 6) {
            final int rowOffset = image.rowStride * row;
            // Columns also keep one tile of margin on each side; each step moves one tile, e.g. 18
            // elements with 3 channels.
            for (int column = 6 * image.channels; column < image.rowStride - 6 * image.channels; column += 6 * image.channels) {
                final int tile = column + rowOffset;
                // Every red or blue site has green on both sides in one direction (the pair) and,
                // in the other direction, green one step away on one side and two steps away on
                // the other side. Red sites hold green in the next sample (+1), blue sites in the
                // previous one (-1).
                interpolateGreen(tile + image.offset21, 1, h, v, -2 * v);
                interpolateGreen(tile + image.offset22, 1, v, h, -2 * h);
                interpolateGreen(tile + image.offset23, 1, v, -h, 2 * h);
                interpolateGreen(tile + image.offset24, 1, h, -v, 2 * v);
                interpolateGreen(tile + image.offset25, 1, h, v, -2 * v);
                interpolateGreen(tile + image.offset26, 1, v, h, -2 * h);
                interpolateGreen(tile + image.offset27, 1, v, -h, 2 * h);
                interpolateGreen(tile + image.offset28, 1, h, -v, 2 * v);
                interpolateGreen(tile + image.offset29, -1, h, v, -2 * v);
                interpolateGreen(tile + image.offset30, -1, v, h, -2 * h);
                interpolateGreen(tile + image.offset31, -1, v, -h, 2 * h);
                interpolateGreen(tile + image.offset32, -1, h, -v, 2 * v);
                interpolateGreen(tile + image.offset33, -1, h, v, -2 * v);
                interpolateGreen(tile + image.offset34, -1, v, h, -2 * h);
                interpolateGreen(tile + image.offset35, -1, v, -h, 2 * h);
                interpolateGreen(tile + image.offset36, -1, h, -v, 2 * v);
            }
            // Cancellation is checked once per tile row.
            if (isCancelled())
                return null;
        }
        if (isCancelled())
            return null;
        setProgress(100);
        return null;
    }

    /**
     * Estimates the green sample of one red or blue site from its four nearest greens. The pair
     * estimate is the mean of the two greens at -pairStep and +pairStep; the cross estimate
     * interpolates linearly between the green at nearStep (one step away) and the green at
     * farStep (two steps away on the other side). Each estimate is weighted by the other
     * direction's gradient, so the smoother direction counts more; a zero gradient picks its own
     * direction, and two zero gradients give the mean of both estimates.
     */
    private void interpolateGreen(int site, int green, int pairStep, int nearStep, int farStep) {
        // Masked with 0xff to read the bytes as unsigned 0 to 255.
        final double g1 = (image.byteData[site + green - pairStep] & 0xff);
        final double g2 = (image.byteData[site + green + pairStep] & 0xff);
        final double gn = (image.byteData[site + green + nearStep] & 0xff);
        final double gf = (image.byteData[site + green + farStep] & 0xff);
        final double pairEstimate = (g1 + g2) / 2.0;
        final double crossEstimate = (2.0 * gn + gf) / 3.0;
        // The cross difference spans three pixels, so it is scaled to the pair's two.
        final double pairGradient = Math.abs(g1 - g2);
        // Example: greens 80 and 90 give pair 85, gradient 10; near 100 and far 70 give cross 90,
        // gradient 20; result (20 * 85 + 10 * 90) / 30 = 86.7, closer to the smoother pair.
        final double crossGradient = 2.0 * Math.abs(gn - gf) / 3.0;
        final double gradientSum = pairGradient + crossGradient;
        double estimate;
        // With one zero gradient the weighted formula yields the same value; the branches matter
        // only to avoid 0/0 when both are zero.
        if (pairGradient != 0 && crossGradient != 0) {
            estimate = ((gradientSum - pairGradient) * pairEstimate + (gradientSum - crossGradient) * crossEstimate) / gradientSum;
        } else if (pairGradient == 0 && crossGradient != 0) {
            estimate = pairEstimate;
        } else if (pairGradient != 0 && crossGradient == 0) {
            estimate = crossEstimate;
        } else {
            estimate = (pairEstimate + crossEstimate) / 2.0;
        }
        image.byteData[site + green] = DemosaicAdaptiveXTransWorker.clampToByte(estimate);
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ByteAdaptiveXTransGreenDemosaicWorker2"));
        } catch (CancellationException ignore) {
        }
    }

    @Override
    protected Object doInBackground() {
        return demosaic();
    }
}
