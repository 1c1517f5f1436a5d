package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker for parallel processing of an unsharp mask sharpening algorithm
 *
 */
class SharpenRowsWorker extends SwingWorker {

    int startRow;
    int endRow;
    final ImageData processor;

    /**
     * Construct the worker for the rows from startRow (inclusive) to endRow (exclusive)
     */
    public SharpenRowsWorker(ImageData processor, int startRow, int endRow) {
        this.processor = processor;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * Sharpens rows startRow to endRow-1 of every channel. The blur reads only from
     * processor.samples and never from the output raster, so already-sharpened values never feed
     * into a neighbour's blur.
     */
    protected Void computeRows() {
        if (isCancelled()) return null;
        // Progress 1 marks the start. Each finished row then reports between 2 and just under 99,
        // and 100 is set once every row is written.
        setProgress(1);

        double channel;
        int xLocal;
        int yLocal;

        double pixel;

        double pixelCopy;

        double progress = 2;

        double blur, sum, denom, result;

        // When endRow equals startRow the row loop never runs, so a zero rowTotal is never divided
        // by.
        double rowTotal = (endRow - startRow);

        if (!processor.useSigmaClip) {

            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < processor.width; x++) {
                    // Cancellation is polled per pixel and between steps so a cancelled worker
                    // returns null promptly. The rows done so far stay written.
                    if (isCancelled()) return null;

                    for (int c = 0; c < processor.channels; c++) {
                        // Samples are unsigned 16-bit, so the mask turns a stored short of -1 back
                        // into 65535.
                        pixel = processor.samples[c][y][x] & 0xffff;
                        pixelCopy = pixel;

                        if (isCancelled()) return null;

                        // 1. Calculate the blurred value of the pixel.
                        if (x >= processor.radius && x < processor.width  - processor.radius && y >= processor.radius && y < processor.height - processor.radius) {
                            // Here the whole kernel lies inside the image, so the weights are
                            // applied without rescaling.
                            blur = 0.0;

                            for (yLocal = 0; yLocal < processor.kernelSize; yLocal++) {
                                for (xLocal = 0; xLocal < processor.kernelSize; xLocal++) {
                                    // Calculate the pixel value of pixel being calculated
                                    channel = processor.samples[c][y + (yLocal - processor.radius)][x + (xLocal - processor.radius)] & 0xffff;
                                    blur += processor.kernel[yLocal][xLocal] * channel;
                                }
                            }

                        } else {
                            // The weights that fall inside the image are summed in denom, and the
                            // blur is divided by it. At a corner with a 3x3 kernel, 4 of the 9
                            // weights remain. A flat area of value v still blurs to v, because sum
                            // is v * denom.
                            sum   = 0.0;
                            denom = 0.0;

                            for (yLocal = 0; yLocal < processor.kernelSize; yLocal++) {
                                for (xLocal = 0; xLocal < processor.kernelSize; xLocal++) {
                                    // Out of bounds check for x and y
                                    if (x + (xLocal - processor.radius) >= 0 && x + (xLocal - processor.radius) < processor.width && y + (yLocal - processor.radius) >= 0 && y + (yLocal - processor.radius) < processor.height) {
                                        channel = processor.samples[c][y + (yLocal - processor.radius)][x + (xLocal - processor.radius)] & 0xffff;

                                        sum += processor.kernel[yLocal][xLocal] * channel;
                                        denom += (processor.kernel[yLocal][xLocal]);
                                    }
                                }
                            }
                            // near the border only the kernel weights inside the image are used
                            blur = sum / denom;
                        }
                        if (isCancelled()) return null;

                        // 2. Calculate the final pixel value from the pixel and its blurred value.
                        if (blur == 0.0) result = processor.floor;
                        else if (processor.contrast == 0.0) {
                            // With strength 0 the output is scaleFactor times the ratio of pixel
                            // to blur, plus floor, capped at maxValue. A pixel equal to its blur
                            // gives about scaleFactor + floor. A zero blur has already gone to
                            // floor above.
                            result = (ImageData.clamp (processor.scaleFactor * (pixel / (blur + processor.epsilon)) + processor.floor, processor.maxValue));
                        } else {
                            // adjustedEpsilon grows with brightness: strength 1 and a pixel at
                            // half of maxValue give 1.5 times epsilon.
                            double adjustedEpsilon = (1.0 + processor.contrast * pixel / processor.maxValue) * processor.epsilon;
                            // When pixel and blur are both maxValue the result is exactly
                            // maxValue. The ratio maxValue/(maxValue + adjustedEpsilon) cancels
                            // the gain's (maxValue + adjustedEpsilon)/maxValue, leaving (maxValue
                            // - floor) + floor.
                            result = ImageData.clamp ((processor.maxValue - processor.floor) * (processor.maxValue + adjustedEpsilon) / processor.maxValue
                                    * (pixel / (blur + adjustedEpsilon)) + processor.floor, processor.maxValue);
                        }
                        if (isCancelled()) return null;

                        ((BufferedImage) processor.data[1]).getRaster().setSample(x, y, c, result);
                    }
                }
                // report progress between 2 and 99 percent
                setProgress ((int) (progress + (y - startRow) / rowTotal * 97.0));
            }
        } else {
            /*
             * Limit the blurred value to within sigmaK percent of the pixel value
             */
            double localLimit;
            // sigmaK is a percentage. sigmaK 10 gives limits 0.9 and 1.1, so for a pixel of 1000
            // the blur is held within 900 to 1100.
            double upperLimit = 1.0 + (processor.sigmaK / 100.0);
            double lowerLimit = 1.0 - (processor.sigmaK / 100.0);

            for (int y = startRow; y < endRow; y++) {
                for (int x = 0; x < processor.width; x++) {
                    if (isCancelled()) return null;

                    for (int c = 0; c < processor.channels; c++) {
                        pixel = processor.samples[c][y][x] & 0xffff;
                        pixelCopy = pixel;

                        if (isCancelled()) return null;

                        // 1. Calculate the blurred value of the pixel.
                        if (x >= processor.radius && x < processor.width  - processor.radius && y >= processor.radius && y < processor.height - processor.radius) {
                            blur = 0.0;

                            for (yLocal = 0; yLocal < processor.kernelSize; yLocal++) {
                                for (xLocal = 0; xLocal < processor.kernelSize; xLocal++) {
                                    // Calculate the pixel value of pixel being calculated
                                    channel = processor.samples[c][y + (yLocal - processor.radius)][x + (xLocal - processor.radius)] & 0xffff;
                                    blur += (processor.kernel[yLocal][xLocal] * channel);
                                }
                            }

                        } else {
                            sum   = 0.0;
                            denom = 0.0;

                            for (yLocal = 0; yLocal < processor.kernelSize; yLocal++) {
                                for (xLocal = 0; xLocal < processor.kernelSize; xLocal++) {
                                    // Out of bounds check for x and y
                                    if (x + (xLocal - processor.radius) >= 0 && x + (xLocal - processor.radius) < processor.width && y + (yLocal - processor.radius) >= 0 && y + (yLocal - processor.radius) < processor.height) {
                                        channel = processor.samples[c][y + (yLocal - processor.radius)][x + (xLocal - processor.radius)] & 0xffff;

                                        sum += (processor.kernel[yLocal][xLocal] * channel);
                                        denom += (processor.kernel[yLocal][xLocal]);
                                    }
                                }
                            }
                            // near the border only the kernel weights inside the image are used
                            blur = sum / denom;
                        }

                        if (isCancelled()) return null;

                        // 2. Clamp the blurred value between pixel * lowerLimit and pixel * upperLimit
                        if (blur < (pixel * lowerLimit)) localLimit = pixel * lowerLimit;
                        else {
                            if (blur > (pixel * upperLimit)) localLimit = pixel * upperLimit;
                            else localLimit = blur;
                        }

                        // 3. Calculate the final pixel value from the pixel and the limited blurred value.
                        if (localLimit == 0.0) result = processor.floor;
                        else if (processor.contrast == 0.0) {
                            // Holding the blur near the pixel keeps pixel/localLimit between about
                            // 1/upperLimit and 1/lowerLimit, which bounds the sharpening of each
                            // pixel. A zero pixel forces localLimit to zero and the output to
                            // floor.
                            result = ImageData.clamp (processor.scaleFactor * (pixel / (localLimit + processor.epsilon)) + processor.floor, processor.maxValue);
                        } else {
                            double adjustedEpsilon = (1.0 + processor.contrast * pixel / processor.maxValue) * processor.epsilon;
                            result = ImageData.clamp ((processor.maxValue - processor.floor) * (processor.maxValue + adjustedEpsilon) / processor.maxValue
                                    * (pixel / (localLimit + adjustedEpsilon)) + processor.floor, processor.maxValue);
                        }
                        if (isCancelled()) return null;

                        ((BufferedImage) processor.data[1]).getRaster().setSample(x, y, c, result);
                    }
                }
                // report progress between 2 and 99 percent
                setProgress ((int) (progress + (y - startRow) / rowTotal * 97.0));
            }
        }
        // Reached only when no cancellation check fired.
        setProgress (100);
        return null;
    }

    /**
     * Executed in the Event Dispatch Thread after doInBackground() has finished.
     * We can return values from doInBackground() by calling get().
     * <p>
     * Note: will be called even if worker is cancelled
     */
    @Override
    public void done() {
        // Runs on the Event Dispatch Thread. Exceptions and cancellation of computeRows are
        // swallowed here, so this worker reports no error itself.
        try {
            get();
        } catch (InterruptedException
                | ExecutionException
                | CancellationException e) {
        }
    }

    /**
     * Called when execute() method called on thread
     */
    @Override
    protected Object doInBackground() {
        return computeRows();
    }
}
