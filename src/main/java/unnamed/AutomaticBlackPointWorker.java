/*
 * Estimates a black point in the background. It starts a location-and-scale estimator on the
 * controller's shared executor and polls it while mirroring its progress. It then reduces the
 * per-sample estimates to one location and one scale by taking the median of each. doInBackground
 * hands control to estimateLokationAndScale, and done collects the result only to show a failure
 * dialog before dropping the input reference. Cancelling this worker also cancels the running
 * estimator.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class AutomaticBlackPointWorker extends SwingWorker {
    private Object[] input;

    public AutomaticBlackPointWorker(Object[] input) {
        this.input = input;
    }

    /**
     * Returns {median location, median scale}, or null once cancelled. Progress goes 1, then 20,
     * then 20 plus 0.75 of the estimator's progress, then 100.
     */
    protected double[] estimateLokationAndScale() {
        if (this.isCancelled()) {
            return null;
        } else {
            this.setProgress(1);
            this.setProgress(20);
            LokationAndScaleEstimateWorker estimator = new LokationAndScaleEstimateWorker(this.input, null, "lokationForBlackPointCalculation", "scaleNegativeSideForBlackPointCalculation", false, 128, -1, -1, false, 64, null, false);
            IntegrationController.locationScaleExecutor.submit(estimator);
            // Polls every millisecond rather than blocking on get, so cancellation of this worker
            // is noticed and passed on to the estimator between polls.
            while(!estimator.isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
                if (this.isCancelled()) {
                    estimator.cancel(true);
                    estimator = null;
                    return null;
                }

                // Maps the estimator's 0 to 100 onto 20 to 95; for example, estimator progress 40
                // gives 20 + 30 = 50.
                this.setProgress((int)(20.0D + 0.75D * (double)estimator.getProgress()));
            }
            double[][] estimates = null;
            try {
                estimates = (double[][])estimator.get();
            } catch (InterruptedException e) {
                // Every failure of get cancels this worker, so the isCancelled check below returns
                // null before estimates, which is still null, is read.
                this.cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);
            }

            estimator = null;
            if (this.isCancelled()) {
                return null;
            } else {
                // Row 0 of the estimator result holds the locations and row 1 the scales.
                double[] lokations = estimates[0];
                double[] scales = estimates[1];
                estimates = (double[][])null;
                double lokation = StatisticsUtils.median(lokations,false);
                double scale = StatisticsUtils.median(scales,false);
                lokations = null;
                scales = null;
                this.setProgress(100);
                return new double[]{lokation, scale};
            }
        }
    }

    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("AutomaticDDPBlackPointCalculation"));
        } catch (CancellationException e) {
        }

        this.input = null;
    }

    @Override
    protected Object doInBackground() {
        return this.estimateLokationAndScale();
    }
}
