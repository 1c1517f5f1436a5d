/*
 * Finds the region where two images both hold data and crops the first image set to it. Element 1
 * of each array is read as a BufferedImage. Every pixel is scanned, and the bounding box of the
 * pixels that are nonzero in both images in the chosen band is grown. The crop is returned when
 * the box is wider and taller than 32 pixels; otherwise the result is null. done() releases both
 * arrays.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class OverlapWorker extends SwingWorker {

    private Object[] imagesA;
    private Object[] imagesB;

    public OverlapWorker(Object[] img1, Object[] img2) {
        imagesA = img1;
        imagesB = img2;
    }

    protected Object[] computeOverlap() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);

        // Width and height come from imagesB, so imagesA must be at least that large or the sample
        // reads go out of range.
        int width = ((BufferedImage) imagesB[1]).getWidth();
        int height = ((BufferedImage) imagesB[1]).getHeight();
        int bands1 = ((BufferedImage) imagesB[1]).getRaster().getNumBands();
        int bands2 = ((BufferedImage) imagesA[1]).getRaster().getNumBands();

        // use the middle band when both images have three bands
        int band;
        // Band 1 is used only when both images have three bands; in every other case band 0 is
        // used.
        if (bands2 == 3 && bands1 == 3) {
            band = 1;
        } else {
            band = 0;
        }

        // The box starts from width - 16 to 16, inverted for wide images. If no pixel qualifies,
        // maxX - minX stays 32 - width, which fails the size check below.
        int minX = width - 1 - 15;
        int maxX = 16;
        int minY = height - 1 - 15;
        int maxY = 16;

        for (int y = 0; y < height; y++) {

            if (isCancelled()) {
                return null;
            }

            for (int x = 0; x < width; x++) {

                // A zero sample in either image counts as no data; the non-short-circuit | reads
                // both samples every time.
                boolean nullValuePresent = (((BufferedImage) imagesA[1]).getRaster().getSampleDouble(x, y, band) == 0.0d)
                        | (((BufferedImage) imagesB[1]).getRaster().getSampleDouble(x, y, band) == 0.0d);
                if (!nullValuePresent) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }

        // For a 1000-pixel-wide image with shared data from x = 100 to 900, minX becomes 100 and
        // maxX 900, which gives a span of 800 > 32.
        if ((maxX - minX) > 32 && (maxY - minY) > 32) {
            Object[] res = ChannelSelector.cropToRegion(imagesA, minX, minY, maxX, maxY);
            if (isCancelled()) {
                return null;
            }
            setProgress(100);
            return res;
        } else {
            if (isCancelled()) {
                return null;
            }
            setProgress(100);
            return null;
        }
    }

    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException interruptedObject) {
        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
        } catch (CancellationException cancel) {
        }

        imagesA = null;
        imagesB = null;
    }

    @Override
    protected Object doInBackground() {
        return computeOverlap();
    }
}
