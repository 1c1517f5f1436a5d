/*
 * Fits every star candidate with a Gaussian on a background thread and writes the results into the
 * shared StarAnalyzer rows. The fitter is submitted to IntegrationController.executor, and this
 * worker polls it until it finishes, so the rows are only written after the fitter is done with
 * them. With updateCentroids the pass refines positions and widths, drops stars near the border
 * and replaces starData with a shorter array. Without it, rejected rows are replaced by zeroed
 * rows in place, and the accepted count is stored into detectedCount and starCount. done() then
 * logs how the run ended.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that runs the gaussian fit for every star in analysis.starData and writes the
 * results back into each star's 33-float row. It returns false when cancelled, when starData is
 * null, or when fewer than 6 candidates remain.
 */
public class StarAnalyser extends SwingWorker <Object, Object> {

    /**
     * Passed unchanged to GaussianStarFitter.
     */
    boolean fitGaussian;
    /**
     * Selects between the refine-and-crop pass and the reject-and-count pass in analyseStars.
     */
    boolean updateCentroids;
    /**
     * Shared state: starData rows are changed in place, and in the refine pass the whole array is
     * replaced.
     */
    final StarAnalyzer analysis;

    public StarAnalyser(StarAnalyzer analysis, boolean fitGaussian, boolean updateCentroids) {
        this.analysis = analysis;
        this.fitGaussian = fitGaussian;
        this.updateCentroids = updateCentroids;
    }

    @Override
    protected Boolean doInBackground() {
        // Returns Boolean, which the Object result type of this SwingWorker allows.
        return analyseStars();
    }

    protected Boolean analyseStars() {

        // cancel(true) marks this worker cancelled, so the next check returns false before any
        // fitting starts.
        if(analysis.starData==null) cancel(true);
        if(this.isCancelled()) return false;

        //fit a 2D general gaussian to every star candidate
        GaussianStarFitter fitAllWorker;
        Object[][] fitResults = null;
        fitAllWorker = new GaussianStarFitter(analysis.starData,StarAnalyzer.luminance, analysis.width, analysis.height, analysis.starSpan, fitGaussian, analysis.undersampled);
        // The fit runs on the shared executor, and this thread only waits for it.
        IntegrationController.executor.submit(fitAllWorker);

        //wait for completion
        while(!fitAllWorker.isDone()) {
            try {
                // Polls every millisecond instead of blocking in get().
                Thread.sleep(1);
            } catch (InterruptedException e){
                fitAllWorker.cancel(true);
                fitAllWorker=null;
            }
        }
        //collect the data
        try {
            // Each entry is null for an unfitted star, otherwise {double[][] parameters, Double
            // chi-squared, Integer iterations}, indexed like starData.
            fitResults = (Object[][]) fitAllWorker.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": performed & collecting 2D general gaussian star profile regression and IW centroiding on all stars successfully");
        } catch (InterruptedException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": performing 2D general gaussian star profile regression and centroiding on all stars was interrupted");
            // Every failure path cancels this worker, so the check below returns false while
            // fitResults is still null.
            cancel(true);
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": performing 2D general gaussian star profile regression and centroiding on all stars encountered an execution exception");
            WorkerErrorDialog.showWorkerError(e, new String("StarAnalyser"));
            cancel(true);
        } catch (CancellationException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": performing 2D general gaussian star profile regression and centroiding on all stars encountered was cancelled");
            cancel(true);
        }

        //free memory
        fitAllWorker = null;

        if(this.isCancelled()) return false;

        // Refine pass: updates positions and widths, but leaves rejectedCount, detectedCount and
        // starCount untouched.
        if(updateCentroids) {

            //update start list: add centroid offsets to base x and y
            for (int index = 0; index < analysis.starCount; index++) {

                // A null entry leaves that row exactly as it was.
                if (fitResults[index]==null) continue;

                double[][] regressionResult = (double[][]) fitResults[index][0];
                double regressionChiSquared = (Double) fitResults[index][1];
                int iterations = (Integer) fitResults[index][2];

                //only perform if regression was successful
                if (iterations==0) continue;

                //update x and y
                analysis.starData[index][10] = (float)regressionResult[0][0];
                analysis.starData[index][11] = (float)regressionResult[1][0];
                analysis.starData[index][12] = (float)regressionResult[2][0];
                // The fitted offsets move the base position, e.g. x 100.0 with offset 0.37 becomes
                // 100.37, and y is shifted the same way.
                analysis.starData[index][1] = analysis.starData[index][1] + analysis.starData[index][11];
                analysis.starData[index][2] = analysis.starData[index][2] + analysis.starData[index][12];

                //reset inertia weighted centroid offsets
                analysis.starData[index][13] = 0;
                analysis.starData[index][14] = 0;
                analysis.starData[index][15] = 0;

                //use the regression result only if its mean FWHM is smaller than the existing mean FWHM
                float providedRegressionAverageSigma = (analysis.starData[index][18]+analysis.starData[index][19])/2;
                // Square roots of parameters 4 and 5 are sigmas, and 2.35482 converts a Gaussian
                // sigma to FWHM. For example, variances 4 and 9 give FWHMs 4.71 and 7.06, mean
                // 5.89, so the fit replaces indices 16 to 19 only if the stored mean of 18 and 19
                // is larger than that.
                if(((float)(Math.sqrt(regressionResult[4][0])*2.3548200130462646) + (float)(Math.sqrt(regressionResult[5][0])*2.3548200130462646)) /2 < providedRegressionAverageSigma){
                    analysis.starData[index][16] = (float) Math.sqrt(regressionResult[4][0]);
                    analysis.starData[index][17] = (float) Math.sqrt(regressionResult[5][0]);

                    analysis.starData[index][18] = (float)(Math.sqrt(regressionResult[4][0])*2.3548200130462646);
                    analysis.starData[index][19] = (float)(Math.sqrt(regressionResult[5][0])*2.3548200130462646);
                }

                //add best chi, best chi iterations: values 20-22
                analysis.starData[index][20] = (float) regressionResult[3][0];
                // Index 20 takes parameter 3, 21 the chi-squared, and 22 the iteration count.
                analysis.starData[index][21] = (float) regressionChiSquared;
                analysis.starData[index][22] = (float) iterations;
            }

            //keep only the stars away from the border
            ArrayList filteredList = new ArrayList();
            // Runs over the full array length, so rows past starCount are kept or dropped by
            // position alone. With width 1000, x must lie strictly between 4 and 995.
            for (int index = 0; index < analysis.starData.length; index++) {
                float X = analysis.starData[index][1];
                float Y = analysis.starData[index][2];

                //weed out anything close to the border
                if (X > 4 && X < (analysis.width - 5) && Y > 4 && Y < (analysis.height - 5)) {
                    // Stores the row arrays themselves, so the rebuilt starData shares them.
                    filteredList.add(analysis.starData[index]);
                }
            }
            analysis.starData = null;
            analysis.starData = new float[filteredList.size()][33];
            for (int index = 0; index < filteredList.size(); index++) {
                float[] starData = (float[]) filteredList.get(index);
                // Each preallocated row is replaced by a kept row, keeping the original order.
                analysis.starData[index] = starData;
            }
            fitResults = null;
            return true;
        }
        // Reject pass: every row stays in place, and a rejected row becomes a new all-zero
        // float[33].
        int acceptCandidateCount = 0;
        int rejectCandidateCount = 0;

        for(int index=0;index<analysis.starCount;index++) {
            if (fitResults[index]==null) {
                analysis.starData[index] = new float[33];
                rejectCandidateCount++;
                // Cancellation is checked here and at the end of an accepted row, but not on the
                // other reject paths.
                if (this.isCancelled()) return false;
                continue;
            }
            boolean acceptCandidate = true;

            //collect results
            double[][] regressionResult = (double[][]) fitResults[index][0];
            double regressionChiSquared = (Double) fitResults[index][1];
            int iterations = (Integer) fitResults[index][2];

            //only perform if regression was successful
            if (iterations==0) {
                // Zero iterations means the regression failed, and the row is zeroed like the
                // other rejects.
                analysis.starData[index] = new float[33];
                rejectCandidateCount++;
                continue;
            }

            //update x and y
            analysis.starData[index][10] = (float)regressionResult[0][0];
            analysis.starData[index][11] = (float)regressionResult[1][0];
            analysis.starData[index][12] = (float)regressionResult[2][0];
            analysis.starData[index][1] = analysis.starData[index][1] + analysis.starData[index][11];
            analysis.starData[index][2] = analysis.starData[index][2] + analysis.starData[index][12];

            //reset inertia weighted centroid offsets
            analysis.starData[index][13] = 0;
            analysis.starData[index][14] = 0;
            analysis.starData[index][15] = 0;

            // Unlike the refine pass, the fitted widths always overwrite 16 to 19 here.
            analysis.starData[index][16] = (float) Math.sqrt(regressionResult[4][0]);
            analysis.starData[index][17] = (float) Math.sqrt(regressionResult[5][0]);

            analysis.starData[index][18] = (float)(Math.sqrt(regressionResult[4][0])*2.3548200130462646);
            analysis.starData[index][19] = (float)(Math.sqrt(regressionResult[5][0])*2.3548200130462646);

            //add best chi, best chi iterations: values 20-22
            analysis.starData[index][20] = (float) regressionResult[3][0];
            analysis.starData[index][21] = (float) regressionChiSquared;
            analysis.starData[index][22] = (float) iterations;

            //quality control
            float smallestSS;
            float largestSS;
            // Orders the two FWHMs so the size tests below can use the smaller and larger one.
            if (analysis.starData[index][18] >= analysis.starData[index][19]) {
                largestSS = analysis.starData[index][18];
                smallestSS = analysis.starData[index][19];
            } else {
                largestSS = analysis.starData[index][19];
                smallestSS = analysis.starData[index][18];
            }

            // Because smallestSS is never above largestSS, this is true exactly when smallestSS is
            // below 1.1.
            boolean smallGeneralGaussian = smallestSS < 1.1 | largestSS < 1.1;

            //eliminate those definitely too small
            if (smallGeneralGaussian) {
                analysis.starData[index] = new float[33];
                rejectCandidateCount++;
                continue;
            }

            //eliminate those definitely too big
            if (!analysis.undersampled) {
                // A well-sampled image rejects a larger FWHM over 40. An undersampled one rejects
                // instead when even the smaller FWHM is over 10.
                if (largestSS > 40) {
                    analysis.starData[index] = new float[33];
                    rejectCandidateCount++;
                    continue;
                }
            } else if (smallestSS > 10) {
                analysis.starData[index] = new float[33];
                rejectCandidateCount++;
                continue;
            }

            float meanSS = (analysis.starData[index][18] + analysis.starData[index][19]) / 2;

            //roundness weighted by the inverse mean FWHM
            analysis.starData[index][9] = smallestSS/largestSS * (3/meanSS);

            // Index 9 holds smallest/largest times 3/mean. For example, FWHMs 3 and 4 give 0.75 ×
            // 3/3.5 ≈ 0.643. A negative variance gives NaN widths, which fail every earlier
            // comparison and are only caught here.
            if(Float.isNaN(analysis.starData[index][9])) {
                analysis.starData[index] = new float[33];
                rejectCandidateCount++;
                continue;
            }

            if (meanSS < 1){
                analysis.starData[index] = new float[33];
                rejectCandidateCount++;
                continue;
            }

            //keep this
            if(acceptCandidate) acceptCandidateCount++;

            if (this.isCancelled()) return false;

        }
        fitResults = null;
        fitAllWorker = null;
        // The reject count includes null, failed, too small, too big and NaN rows.
        ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": removed "+ rejectCandidateCount +" star candidates stars from the initial star candidates"+System.lineSeparator()+"3) ANALYSE STARS: "+analysis.label+": "+acceptCandidateCount +" star candidates left");

        //store rejected and accepted candidate counts
        analysis.rejectedCount = rejectCandidateCount;
        // Only rows that passed every test are counted, and they keep their original indices.
        analysis.detectedCount = acceptCandidateCount;

        // From here on, starCount is the number of accepted stars, while starData keeps its full
        // length with zeroed rejects. Code that loops to starCount over starData therefore indexes
        // rows that do not match accepted stars.
        analysis.starCount = analysis.detectedCount;

        //too few stars left
        if (analysis.starCount < 6) return false;

        // True needs at least 6 accepted stars.
        return true;
    }

    /**
     * Runs after analyseStars ends. get() rethrows the background outcome, so a false result still
     * logs success, and only exceptions or cancellation change the message.
     */
    @Override
    public void done() {
        try {
            get();
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": got all star details succesfully");
        } catch (InterruptedException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": getting all star details was interrupted");
        } catch (ExecutionException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": getting all star details encountered an execution exception");
            // Reports the execution failure under a fixed label.
            WorkerErrorDialog.showWorkerError(e, new String("StarDetailsWorker"));
        } catch (CancellationException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": getting all star details was cancelled");
        }
    }

}
