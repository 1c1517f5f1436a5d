package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Two-dimensional median filter of a row-major double array. Every output pixel is the median of
 * the windowWidth x windowHeight window centred on it; at the borders the window is cut to the part
 * that lies inside the image. The rows are split into bands that are filtered on
 * AstroPixelProcessor.threadCount threads. The input is only read; the result is a new array,
 * unless inPlace is set, in which case the result is copied back into the given array.
 */
public class MedianDoubleFilter extends SwingWorker<Void, Void> {

    private double[] data;
    private double[] result;
    private final int width, height;
    private final int windowWidth, windowHeight;
    private final boolean inPlace;

    /**
     * data holds width * height samples, row after row. Even window sizes are treated as the next
     * odd size, so the window is always centred.
     */
    public MedianDoubleFilter(double[] data, int width, int height, int windowWidth, int windowHeight, boolean inPlace) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.inPlace = inPlace;
    }

    @Override
    protected Void doInBackground() throws Exception {

        // Integer halving gives the window its odd span: a width of 4 gives halfW 2, a span of 5.
        final int halfW = windowWidth / 2;
        final int halfH = windowHeight / 2;
        final double[] source = data;
        // Results go to a separate array so that no band reads a pixel another band has already
        // filtered.
        final double[] target = new double[width * height];

        // At least one thread, and no more threads than rows. Bands are ceil(height / threads)
        // rows, so later bands may be short or empty: height 10 on 4 threads gives 0-3, 3-6, 6-9
        // and 9-10.
        int threads = Math.max(1, Math.min(AstroPixelProcessor.threadCount, height));
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            Future<?>[] bands = new Future<?>[threads];
            int rowsPerBand = (height + threads - 1) / threads;
            for (int t = 0; t < threads; t++) {
                final int startRow = t * rowsPerBand;
                final int endRow = Math.min(height, startRow + rowsPerBand);
                bands[t] = pool.submit(new Callable<Void>() {
                    public Void call() {
                        // One buffer per band, sized for the full window. Border windows fill only
                        // its first count entries.
                        double[] window = new double[(2 * halfW + 1) * (2 * halfH + 1)];
                        for (int y = startRow; y < endRow; y++) {
                            // Checked once per row. A cancelled band stops early and leaves target
                            // partly filled, and that array is then never published.
                            if (isCancelled()) {
                                return null;
                            }
                            int y0 = Math.max(0, y - halfH);
                            int y1 = Math.min(height - 1, y + halfH);
                            for (int x = 0; x < width; x++) {
                                int x0 = Math.max(0, x - halfW);
                                int x1 = Math.min(width - 1, x + halfW);
                                int count = 0;
                                for (int yy = y0; yy <= y1; yy++) {
                                    int row = yy * width;
                                    for (int xx = x0; xx <= x1; xx++) {
                                        window[count++] = source[row + xx];
                                    }
                                }
                                target[y * width + x] = select(window, count);
                            }
                        }
                        return null;
                    }
                });
            }
            for (int t = 0; t < threads; t++) {
                // Waits for every band. An exception in a band is rethrown here as an
                // ExecutionException and ends doInBackground.
                bands[t].get();
            }
        }
        finally {
            pool.shutdownNow();
        }

        if (isCancelled()) {
            return null;
        }

        // Copying back only after all bands have finished keeps every band reading unfiltered
        // input.
        if (inPlace) {
            System.arraycopy(target, 0, source, 0, target.length);
            result = source;
        }
        else {
            result = target;
        }
        return null;
    }

    /**
     * Median of the first count values of a (reordered in place): the middle value for an odd
     * count, the mean of the two middle values for an even count.
     */
    static double select(double[] a, int count) {
        // count is at least 1 here, because every window holds its centre pixel. Example: for 1,
        // 2, 3, 4, k is 2 and the selection gives 3. The largest value left of it is 2, so the
        // median is 2.5.
        int k = count / 2;
        double upper = quickSelect(a, count, k);
        if ((count & 1) == 1) {
            return upper;
        }
        // after the selection every value left of k is <= a[k]; the lower middle is their maximum
        double lower = a[0];
        for (int i = 1; i < k; i++) {
            if (a[i] > lower) {
                lower = a[i];
            }
        }
        return 0.5 * (lower + upper);
    }

    /**
     * Partitions around the middle value until index k holds the value it would have in sorted
     * order. Only the range that contains k is kept. When k falls between j and i, a[k] equals the
     * pivot and the loop stops.
     */
    private static double quickSelect(double[] a, int count, int k) {
        int left = 0;
        int right = count - 1;
        while (left < right) {
            double pivot = a[(left + right) >>> 1];
            int i = left;
            int j = right;
            while (i <= j) {
                while (a[i] < pivot) i++;
                while (a[j] > pivot) j--;
                if (i <= j) {
                    double tmp = a[i];
                    a[i] = a[j];
                    a[j] = tmp;
                    i++;
                    j--;
                }
            }
            if (k <= j) {
                right = j;
            }
            else if (k >= i) {
                left = i;
            }
            else {
                break;
            }
        }
        return a[k];
    }

    /**
     * The filtered samples, or null when the worker was cancelled or has not finished.
     */
    public double[] getResult() {
        return result;
    }

    /**
     * Drops the references to the input and the result so they can be collected.
     */
    public void release() {
        data = null;
        result = null;
    }
}
