/*
 * Evaluates a thin plate spline over the rectangle minX..maxX by minY..maxY, with the max bounds
 * excluded, into a row-major result array. The rows are split into threadCount bands, each run by
 * a FitForXYCoordinatesRowWorker on executorA. Those workers read width, minX, minY, sourceValues,
 * controlPoints and regularization from this object and write into result, so fitSurface sets
 * width and result before starting them. It polls the workers in order and returns result, or null
 * when cancelled or interrupted.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ThinPlateSplineModelWorker extends SwingWorker {
    int width;
    private int height;
    double[][] controlPoints;
    double[] result;
    double[] sourceValues;
    int minX;
    private int maxX;
    int minY;
    private int maxY;
    double regularization;

    protected ThinPlateSplineModelWorker(int minX, int maxX, int minY, int maxY,
                                       double[] sourceValues, double[][] controlPoints,
                                       double regularization) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.sourceValues = sourceValues;
        this.controlPoints = controlPoints;
        this.regularization = regularization;
    }

    protected double[] fitSurface() {
        setProgress(1);
        if (isCancelled()) return null;

        // Height and width leave out the max bound, for example minY 10 and maxY 110 give 100
        // rows.
        height = (maxY - minY);
        width = (maxX - minX);
        result = new double[this.width * this.height];

        int iterPerWorker = AstroPixelProcessor.threadCount;
        // Adding 1 to the quotient makes the bands cover every row. For example 100 rows over 8
        // threads give a step of 13 and bands 0-13 up to 91-104, with the last clipped to 100.
        // With more threads than rows a band's start can pass its end, and the row loop then does
        // nothing.
        int step = (height / iterPerWorker) + 1;
        int[][] boundaries = new int[iterPerWorker][2];

        for (int i = 0; i < iterPerWorker; i++) {
            boundaries[i][0] = (i * step);
            boundaries[i][1] = ((i * step) + step);
            if (boundaries[i][1] > height) {
                boundaries[i][1] = height;
            }
        }

        setProgress(5);
        if (isCancelled()) return null;

        FitForXYCoordinatesRowWorker[] rowWorkers =
                new FitForXYCoordinatesRowWorker[iterPerWorker];

        //Start one worker per band of rows.

        for (int i = 0; i < iterPerWorker; i++) {
            rowWorkers[i] = new FitForXYCoordinatesRowWorker(this, boundaries[i][0], boundaries[i][1]);
            AstroPixelProcessor.executorA.submit(rowWorkers[i]);
        }

        //Monitor the progress of the workers.
        for (int i = 0; i < iterPerWorker; i++) {
            while (!rowWorkers[i].isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Interrupting this thread cancels every unfinished row worker and returns
                    // null, without marking this worker cancelled.
                    if (rowWorkers != null) {
                        for (int j = 0; j < rowWorkers.length; j++) {
                            if (rowWorkers[j] != null) {
                                if (!rowWorkers[j].isDone()) {
                                    rowWorkers[j].cancel(true);
                                }
                                rowWorkers[j] = null;
                            }
                        }
                        rowWorkers = null;
                    }
                    return null;
                }
                // Only the first band's progress is shown, mapped into 5..95, for example 50 gives
                // 5 + 45 = 50.
                if (i == 0) {
                    setProgress((int)(5 + (rowWorkers[i].getProgress() * 0.9)));
                }
            }
            try {
                // A failed, interrupted or cancelled row worker cancels the whole fit, so a partly
                // filled result is never returned.
                rowWorkers[i].get();
                rowWorkers[i] = null;
            }
            catch (InterruptedException e) {
                cancel(true);
            }
            catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("FitForXYCoordinatesInCropWorker"));
                cancel(true);
            }
            catch (CancellationException e) {
                cancel(true);
            }
            if (isCancelled()) return null;
        }
        rowWorkers = null;
        setProgress(100);
        if (isCancelled()) return null;
        return result;
    }

    /**
     * Reports a failure through a dialog and then drops the input and result arrays. The value
     * returned by fitSurface stays available through get().
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ThinPlateSplineLPModelConstructorWorker"));
        } catch (CancellationException ignore) {}
        sourceValues = null;
        controlPoints = null;
        result = null;
    }

    @Override
    protected Object doInBackground() {
        return fitSurface();
    }
}
