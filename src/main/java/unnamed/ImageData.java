package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Preview filter for 16 bit frames, in place on frame[1]. Without DDP only black, white and gamma
 * are applied (lookup table, LookupTask). With DDP the samples are first mapped through that
 * table (RowConvertWorker), then developed by SharpenRowsWorker: result = k * pixel / (blur +
 * stretch) + base, with the blur a gaussian of FWHM sharpen pixels (none for 0), the blur held
 * within protect percent of the pixel (star protection) and the stretch widened towards the
 * highlights (HL). The contrast (CON) follows as a lookup table (LookupTask) and the saturation
 * (SAT, SAT.TH) through ColorBalanceTask.
 */
public class ImageData extends SwingWorker<Object[], Void> {

    Object[] data;
    final boolean applyDdp;
    final double blackPoint;
    final double whitePoint;
    final double maxValue;
    final double gamma;
    final double saturation;
    final double threshold;
    final double contrastRange;

    int width;
    int height;
    int channelCount;
    int channels;

    // lookup table of the current step, indexed by the unsigned 16 bit sample
    double[] lookupTable;
    // samples [band][row][column] the DDP reads (the blur source) while it writes the raster
    short[][][] samples;
    // the data of the bank the current LookupTask pass works on
    short[] pixels;

    // DDP development (SharpenRowsWorker)
    double epsilon;
    double floor;
    double scaleFactor;
    double contrast;
    boolean useSigmaClip;
    double sigmaK;
    double[][] kernel;
    int kernelSize;
    int radius;

    // saturation (ColorBalanceTask)
    double strength;
    double fallback;
    double[] linearTable;
    double[] encodedTable;

    /**
     * Arguments as PreviewFilterWorker passes them: protect is the star protection (PROTECT,
     * percent), highlight the highlight protection (HL), sharpen the kernel FWHM (SHARP, pixels),
     * saturationThreshold the SAT.TH percentage and contrast the contrast (CON) in data units.
     */
    public ImageData(Object[] frame, boolean applyDdp, double blackPoint, double whitePoint, double maxValue,
            double gamma, double stretch, double pedestal, double protect, double saturation, boolean overlay,
            double highlight, double sharpen, double saturationThreshold, double contrast) {
        this.data = frame;
        this.applyDdp = applyDdp;
        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.maxValue = maxValue;
        this.gamma = gamma;
        this.saturation = saturation;
        // The threshold is turned from a percentage into 0..1, so 25 becomes 0.25.
        this.threshold = saturationThreshold / 100.0;
        this.contrastRange = contrast;

        BufferedImage image = (BufferedImage) frame[1];
        width = image.getWidth();
        height = image.getHeight();
        channelCount = image.getRaster().getNumBands();
        channels = channelCount;

        epsilon = stretch;
        floor = pedestal;
        // k keeps maxValue at maxValue: (max - base) * (max + stretch) / max
        scaleFactor = (maxValue - pedestal) * (maxValue + stretch) / maxValue;
        // This field holds the highlight value (HL). The contrast (CON) is kept in contrastRange.
        this.contrast = highlight;
        // Star protection is only active for a positive percentage. sigmaK keeps that percentage
        // as given.
        useSigmaClip = protect > 0.0;
        sigmaK = protect;
        buildKernel(sharpen);
    }

    /** The value held inside 0 .. max. */
    static double clamp(double value, double max) {
        if (value < 0.0) {
            return 0.0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Midtone contrast as a table over 0 .. size-1 (values on the 0..max scale): on the 0..1 scale
     * c becomes 0.5 + (1 + t (K - 1)) (c - 0.5) with t = 2c below 0.5 and 2(1 - c) above, K from
     * the contrast in 1/100000 of the range, as CurveTask does it.
     */
    static double[] contrastTable(int size, double max, double contrastRange) {
        // The contrast is measured in 1/100000 of the range. For example, 655.35 on a maxValue of
        // 65535 gives 1000.
        double sharpness = contrastRange / max * 100000.0;
        double contrastDenom = 100_000.00000 + 4.00016;
        // K is exactly 1 at sharpness 0, which makes the table the identity up to rounding. K
        // grows as sharpness nears contrastDenom.
        double contrastK = (contrastDenom * (sharpness + 100_000) / (100_000 * (contrastDenom - sharpness)));
        double[] table = new double[size];
        for (int i = 0; i < size; i++) {
            // Indices above max are held at 1, so they map to max.
            double c = Math.min(1.0, i / max);
            // t is 0 at black and white and 1 at mid grey. The ends therefore stay fixed and the
            // change is strongest around 0.5.
            double t = c > 0.5 ? 2 * (1 - c) : 2 * c;
            c = 0.5 + (1 + t * (contrastK - 1)) * (c - 0.5);
            table[i] = Math.round(clamp(c, 1.0) * max);
        }
        return table;
    }

    /** Saturation weight of a linear value in 0..1: none up to the threshold, then rising to 1. */
    double weight(double value) {
        // A threshold of 1 or more would make the division below zero or negative, so the weight
        // is 0 there. Example: with threshold 0.2, a value of 0.6 gives 0.5.
        if (value <= threshold || threshold >= 1.0) {
            return 0.0;
        }
        return Math.min(1.0, (value - threshold) / (1.0 - threshold));
    }

    /** Normalised gaussian of the given FWHM; a single weight of 1 (no blur) for 0. */
    private void buildKernel(double fwhm) {
        if (fwhm <= 0.0) {
            radius = 0;
        } else {
            // The radius covers about 3.5 sigma. For example, FWHM 2 gives radius 3 and a 7x7
            // kernel.
            radius = (int) Math.ceil(1.5 * fwhm);
        }
        kernelSize = 2 * radius + 1;
        kernel = new double[kernelSize][kernelSize];
        if (radius == 0) {
            kernel[0][0] = 1.0;
            return;
        }
        // A gaussian's FWHM is 2 * sqrt(2 ln 2) sigma, which is about 2.3548 sigma.
        double sigma = fwhm / 2.3548200450309493;
        double sum = 0.0;
        for (int y = 0; y < kernelSize; y++) {
            for (int x = 0; x < kernelSize; x++) {
                double dx = x - radius;
                double dy = y - radius;
                kernel[y][x] = Math.exp(-(dx * dx + dy * dy) / (2.0 * sigma * sigma));
                sum += kernel[y][x];
            }
        }
        // The weights are normalised to sum to 1, so a flat area keeps its value after the blur.
        for (int y = 0; y < kernelSize; y++) {
            for (int x = 0; x < kernelSize; x++) {
                kernel[y][x] /= sum;
            }
        }
    }

    /** Black, white and gamma as a table over all 16 bit values. */
    private double[] stretchTable() {
        // Dividing by range maps blackPoint..whitePoint onto 0..maxValue. With black 1000, white
        // 33767 and max 65535, range is 0.5 and v = 17383.5 gives 32767.
        double range = (whitePoint - blackPoint) / maxValue;
        // With this normalizer, gammaCurve(maxValue) / normalizer equals maxValue, so the white
        // point maps to full scale.
        double normalizer = ImageStretcher.gammaCurve(maxValue, 1.0 / gamma) / maxValue;
        double[] table = new double[65536];
        for (int v = 0; v < 65536; v++) {
            double curved;
            // Every v at or below black, or at or above white, takes one of the first two
            // branches. The division is therefore never reached when whitePoint equals blackPoint.
            if (v <= blackPoint) {
                curved = 0.0;
            } else if (v >= whitePoint) {
                curved = maxValue;
            } else {
                curved = ImageStretcher.gammaCurve((v - blackPoint) / range, 1.0 / gamma) / normalizer;
            }
            // The result is rounded to whole numbers so it can be stored back in 16 bit samples.
            table[v] = Math.round(clamp(curved, maxValue));
        }
        return table;
    }

    /** Rows split into about threadCount blocks, one task each. */
    private SwingWorker<?, ?>[] rowTasks(int kind) {
        // There is at least one task and never more tasks than rows.
        int count = Math.max(1, Math.min(AstroPixelProcessor.threadCount, height));
        int rowsPerTask = (int) Math.ceil((double) height / count);
        SwingWorker<?, ?>[] tasks = new SwingWorker[count];
        for (int i = 0; i < count; i++) {
            // The min() keeps the last blocks in range. With height 5 and 4 tasks, rowsPerTask is
            // 2 and the blocks are 0-2, 2-4, 4-5 and an empty 5-5.
            int start = Math.min(i * rowsPerTask, height);
            int end = Math.min((i + 1) * rowsPerTask, height);
            if (kind == 0) {
                tasks[i] = new RowConvertWorker(this, start, end);
            } else if (kind == 1) {
                tasks[i] = new SharpenRowsWorker(this, start, end);
            } else {
                tasks[i] = new ColorBalanceTask(this, start, end);
            }
        }
        return tasks;
    }

    /** The current lookupTable over every bank of the raster's data, through LookupTask. */
    private boolean lookupAllBanks(int from, int to) {
        DataBuffer buffer = ((BufferedImage) data[1]).getRaster().getDataBuffer();
        int banks = buffer.getNumBanks();
        for (int bank = 0; bank < banks; bank++) {
            // Only unsigned and signed short buffers are handled. Any other buffer type fails the
            // cast.
            if (buffer instanceof DataBufferUShort) {
                pixels = ((DataBufferUShort) buffer).getData(bank);
            } else {
                pixels = ((DataBufferShort) buffer).getData(bank);
            }
            int count = Math.max(1, Math.min(AstroPixelProcessor.threadCount, pixels.length));
            int perTask = (int) Math.ceil((double) pixels.length / count);
            SwingWorker<?, ?>[] tasks = new SwingWorker[count];
            for (int i = 0; i < count; i++) {
                tasks[i] = new LookupTask(this, Math.min(i * perTask, pixels.length), Math.min((i + 1) * perTask, pixels.length));
            }
            // The progress span is split evenly over the banks by integer division. For 2..99 with
            // 3 banks the step is 32, giving 2-34, 34-66 and 66-98.
            int step = (to - from) / banks;
            if (!ImageStretcher.runTasks(tasks, this, p -> setProgress(p), from + bank * step, from + (bank + 1) * step, "DDPFilter16bitsLookup")) {
                return false;
            }
        }
        pixels = null;
        return true;
    }

    protected Object[] filter() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        lookupTable = stretchTable();
        if (!applyDdp) {
            if (!lookupAllBanks(2, 99)) {
                return null;
            }
            setProgress(100);
            return data;
        }

        // the DDP reads the stretched samples while it writes the raster
        WritableRaster raster = ((BufferedImage) data[1]).getRaster();
        // The row tasks share this copy, so it must be complete before the first of them starts.
        // The (short) cast keeps the 16 bits, which means values above 32767 are stored as
        // negative shorts and must be read back with & 0xffff.
        samples = new short[channelCount][height][width];
        int[] row = new int[width];
        for (int c = 0; c < channelCount; c++) {
            for (int y = 0; y < height; y++) {
                raster.getSamples(0, y, width, 1, c, row);
                for (int x = 0; x < width; x++) {
                    samples[c][y][x] = (short) row[x];
                }
            }
        }
        row = null;
        // The steps run strictly in order. Any step that returns false ends the filter with null.
        if (!ImageStretcher.runTasks(rowTasks(0), this, p -> setProgress(p), 2, 10, "DDPFilter16bitsStretch")) {
            return null;
        }
        if (!ImageStretcher.runTasks(rowTasks(1), this, p -> setProgress(p), 10, 80, "DDPFilter16bitsDDP")) {
            return null;
        }
        // The contrast and saturation steps work on the raster itself, so the copy is released
        // here.
        samples = null;

        if (contrastRange != 0.0) {
            lookupTable = contrastTable(65536, maxValue, contrastRange);
            if (!lookupAllBanks(80, 88)) {
                return null;
            }
        }

        // Saturation needs at least three bands, so mono frames skip this step.
        if (saturation > 0.0 && channelCount >= 3) {
            strength = saturation / 100.0;
            fallback = floor;
            lookupTable = new double[65536];
            linearTable = new double[65536];
            for (int v = 0; v < 65536; v++) {
                // Here lookupTable is the identity, and linearTable is each 16 bit value on the
                // 0..1 scale.
                lookupTable[v] = v;
                linearTable[v] = clamp(v / maxValue, 1.0);
            }
            // encodedTable maps 0..100000 back to data units, so index 100000 is maxValue.
            encodedTable = new double[100001];
            for (int i = 0; i <= 100000; i++) {
                encodedTable[i] = i / 100000.0 * maxValue;
            }
            if (!ImageStretcher.runTasks(rowTasks(2), this, p -> setProgress(p), 88, 99, "DDPFilter16bitsSaturation")) {
                return null;
            }
            linearTable = null;
            encodedTable = null;
        }
        lookupTable = null;
        setProgress(100);
        return data;
    }

    @Override
    protected Object[] doInBackground() {
        return filter();
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | CancellationException e) {
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("PREVIEW FILTER: 16bits filter encountered an execution exception");
        }
        data = null;
    }
}
