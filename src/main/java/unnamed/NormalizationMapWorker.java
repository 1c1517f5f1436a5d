/*
 * The worker only coordinates. It submits the estimator to IntegrationController's
 * estimateExecutor and polls it each millisecond. It maps the estimator's progress to 1 to 99 and
 * returns the estimate unchanged. Cancelling this worker cancels the estimator. An estimator
 * failure or cancellation makes this worker cancel itself, so the result is then null. done()
 * releases the image array.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes location and scale for the images through a LokationAndScaleEstimateWorker and returns its
 * double[][] result.
 */
public class NormalizationMapWorker extends SwingWorker {

    private Object[] images;

    public NormalizationMapWorker(Object[] imgs) {
        images = imgs;
    }

    protected double[][] computeNormalizationMap() {

        if (isCancelled()) {
            return null;
        }
        setProgress(1);

        LokationAndScaleEstimateWorker estimator = new LokationAndScaleEstimateWorker(images, null, "lokationForNormalizationMap",
                "scaleForNormalizationMap", false, -1, -1, -1, false, 0, null, false);
        IntegrationController.estimateExecutor.submit(estimator);

        // An interrupted sleep is ignored; the loop then checks for cancellation and polls again.
        while (!estimator.isDone()) {

            try {
                Thread.sleep(1);
            } catch (InterruptedException exc1) {
            }
            if (isCancelled()) {
                estimator.cancel(true);
                estimator = null;
                return null;
            }
            // For example, an estimator progress of 40 is shown as 1 + 39.2, which truncates to
            // 40.
            setProgress((int) (1 + 0.98 * estimator.getProgress()));
        }
        double[][] locScale = null;
        try {
            locScale = (double[][]) estimator.get();
        } catch (InterruptedException interruptedObject) {
            // Every failure path cancels this worker, so the isCancelled check below turns it into
            // a null result.
            cancel(true);
        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("LokationAndScaleEstimateWorker"));
            cancel(true);
        } catch (CancellationException ex) {
            cancel(true);
        } finally {
            estimator = null;
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return locScale;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException interruptedObject) {
        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("NormalizationMapAnalyzer"));
        } catch (CancellationException cancel) {
        }

        // The images are released only after get(), when the background computation no longer
        // reads them.
        images = null;
    }

    @Override
    protected Object doInBackground() {
        return computeNormalizationMap();
    }
}
