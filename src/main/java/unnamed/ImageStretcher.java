package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.IntConsumer;

import javax.swing.SwingWorker;

/**
 * Owner of the stretch row tasks (RasterStretchTask, FloatStretchTask, RasterTransformTask,
 * CurveTask, ColorBalanceCurveTask): holds the frame and the curve parameters they read, and
 * splits the image rows among them.
 * <p>
 * The curve: values outside [blackPoint, whitePoint] go to 0 and maxValue; in between, the value
 * is mapped onto 0..maxValue ((v - blackPoint) / range), raised to 1 / gamma and divided by
 * normalizer so that whitePoint stays maxValue. The DDP step then gives slope * x / (x + knee) +
 * offset, with slope chosen so maxValue stays maxValue; contrast widens the knee towards the
 * highlights, sharpness drives the midtone contrast step, strength and weight() the saturation.
 */
public class ImageStretcher {

    /**
     * createTasks builds a RasterStretchTask for STRETCH and for any kind other than the four
     * below, through its default branch.
     */
    static final int STRETCH = 0;
    static final int STRETCH_TO_PLANES = 1;
    static final int DDP = 2;
    static final int DDP_CONTRAST = 3;
    static final int DDP_SATURATION = 4;

    final Object[] data;
    final int width;
    final int height;
    final int channelCount;
    float[][][] planes;

    final double blackPoint;
    final double whitePoint;
    final double gamma;
    final double maxValue;
    final double range;
    final double normalizer;

    final double knee;
    final double offset;
    final double slope;
    final double contrast;
    final double sharpness;
    final double strength;
    final double threshold;

    /**
     * stretch is the DDP stretch (ST, the knee), base the DDP base (BA, the offset), highlight the
     * highlight protection (HL), contrastRange the contrast (CON) in data units, saturation and
     * saturationThreshold in percent.
     */
    ImageStretcher(Object[] data, double blackPoint, double whitePoint, double maxValue, double gamma, double stretch,
            double base, double highlight, double contrastRange, double saturation, double saturationThreshold) {
        this.data = data;
        // data[1] must hold a BufferedImage, otherwise the cast throws; the size and band count
        // are read from it only here.
        BufferedImage image = (BufferedImage) data[1];
        width = image.getWidth();
        height = image.getHeight();
        channelCount = image.getRaster().getNumBands();

        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.gamma = gamma;
        this.maxValue = maxValue;
        // black to white spread onto 0..maxValue
        range = (whitePoint - blackPoint) / maxValue;
        // maxValue^(1/gamma) / maxValue, 1 for gamma 1
        normalizer = gammaCurve(maxValue, 1.0 / gamma) / maxValue;

        knee = stretch;
        offset = base;
        // Chosen so that x = maxValue maps to maxValue: with maxValue 1, base 0.1 and stretch 0.5,
        // slope is 0.9 * 1.5 = 1.35, and 1.35 * 1 / 1.5 + 0.1 = 1.0.
        slope = (maxValue - base) * (maxValue + stretch) / maxValue;
        contrast = highlight;
        // the contrast step counts in 1/100000 of the data range
        sharpness = contrastRange / maxValue * 100000.0;
        // Both percentages become fractions, so 50 gives 0.5 and the threshold is compared with
        // values in 0..1.
        strength = saturation / 100.0;
        threshold = saturationThreshold / 100.0;
    }

    /** value^exponent, 0 for values at or below 0. */
    static double gammaCurve(double value, double exponent) {
        // The guard keeps Math.log away from 0 and negatives, where it gives -Infinity or NaN; for
        // positive values this equals Math.pow(value, exponent).
        if (value <= 0.0) {
            return 0.0;
        }
        return Math.exp(Math.log(value) * exponent);
    }

    /** The value held inside 0 .. max. */
    static double clampToMax(double value, double max) {
        if (value < 0.0) {
            return 0.0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Saturation weight of a stretched value in 0..1: nothing at or below the threshold (the
     * background is protected), then rising linearly to 1 at the top.
     */
    double weight(double value) {
        // With threshold 0.2, value 0.6 gives 0.4 / 0.8 = 0.5 and value 1.0 gives 1.
        if (value <= threshold) {
            return 0.0;
        }
        // A threshold of 1 or more would make the divisor zero or negative, so every value then
        // gets weight 0.
        if (threshold >= 1.0) {
            return 0.0;
        }
        return Math.min(1.0, (value - threshold) / (1.0 - threshold));
    }

    /**
     * One task per block of rows, about threadCount blocks; not yet submitted.
     */
    SwingWorker<Void, Void>[] createTasks(int kind) {
        if (kind == STRETCH_TO_PLANES) {
            // A fresh planes array is made before the tasks exist, so every FloatStretchTask
            // writes into the same one; other kinds keep whatever planes already held.
            planes = new float[channelCount][height][width];
        }
        // At least one task even when threadCount is 0 or less, and never more tasks than rows.
        int count = Math.max(1, Math.min(AstroPixelProcessor.threadCount, height));
        int rowsPerTask = (int) Math.ceil((double) height / count);
        @SuppressWarnings("unchecked")
        SwingWorker<Void, Void>[] tasks = new SwingWorker[count];
        for (int i = 0; i < count; i++) {
            // The min with height keeps late blocks inside the image: height 5 with 4 tasks gives
            // 2 rows per task and ranges 0-2, 2-4, 4-5 and an empty 5-5.
            int start = Math.min(i * rowsPerTask, height);
            int end = Math.min((i + 1) * rowsPerTask, height);
            switch (kind) {
            case STRETCH_TO_PLANES:
                tasks[i] = new FloatStretchTask(this, start, end);
                break;
            case DDP:
                tasks[i] = new RasterTransformTask(this, start, end);
                break;
            case DDP_CONTRAST:
                tasks[i] = new CurveTask(this, start, end);
                break;
            case DDP_SATURATION:
                tasks[i] = new ColorBalanceCurveTask(this, start, end);
                break;
            default:
                tasks[i] = new RasterStretchTask(this, start, end);
                break;
            }
        }
        return tasks;
    }

    /**
     * Submits the tasks to executorE and waits for them, reporting their mean progress mapped
     * onto from..to. Returns false when the parent was cancelled or a task failed; the remaining
     * tasks are then cancelled.
     */
    static boolean runTasks(SwingWorker<?, ?>[] tasks, SwingWorker<?, ?> parent, IntConsumer progress, int from, int to, String name) {
        for (SwingWorker<?, ?> task : tasks) {
            // All tasks are submitted before polling starts, so they run side by side on
            // executorE.
            AstroPixelProcessor.executorE.submit(task);
        }
        boolean running = true;
        while (running) {
            try {
                // Polls every millisecond; an interrupt of the waiting thread cancels all tasks.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                cancelAll(tasks);
                return false;
            }
            if (parent.isCancelled()) {
                cancelAll(tasks);
                return false;
            }
            // running stays true while any task is unfinished; progress is still reported on the
            // last pass.
            running = false;
            double sum = 0.0;
            for (SwingWorker<?, ?> task : tasks) {
                if (!task.isDone()) {
                    running = true;
                }
                sum += task.getProgress();
            }
            // From 10, to 50 and two tasks at 100 and 50 give 10 + 40 * 150 / 200 = 40.
            progress.accept((int) (from + (to - from) * sum / (100.0 * tasks.length)));
        }
        // Every task is done here; get() surfaces a task's exception, and the first failing task
        // ends the check.
        for (SwingWorker<?, ?> task : tasks) {
            try {
                task.get();
            } catch (InterruptedException | CancellationException e) {
                cancelAll(tasks);
                return false;
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, name);
                cancelAll(tasks);
                return false;
            }
        }
        return true;
    }

    private static void cancelAll(SwingWorker<?, ?>[] tasks) {
        for (SwingWorker<?, ?> task : tasks) {
            // cancel(true) interrupts a running task; null entries and finished tasks are skipped.
            if (task != null && !task.isDone()) {
                task.cancel(true);
            }
        }
    }
}
