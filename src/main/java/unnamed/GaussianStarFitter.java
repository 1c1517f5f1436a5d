package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * doInBackground calls fitRows on a worker thread; when it finishes or is cancelled, SwingWorker
 * calls done on the event dispatch thread, which checks the outcome and releases the input arrays.
 * A SwingWorker instance runs only once, so each run needs a new instance.
 */
public class GaussianStarFitter extends SwingWorker {

     /**
      * Double-precision copy of the rows passed to the constructor; data.length is the row count N
      * that sizes the batches and the result table, and each RowFitTask is told its row by index.
      */
     double[][] data;
     /**
      * Stored as given by the constructor; the fields are package-visible, and each RowFitTask
      * receives this worker as its first argument.
      */
     int kernelSize, halfBoxSize;
     float[] weights;
     boolean smoothFlag;
     int sampleStep;
     /**
      * Only a request for the outlier pass: fitRows forces it to false when there are fewer than
      * 128 rows, so the constructor argument alone does not decide whether OutlierRemovalTask
      * runs.
      */
     private boolean  removeOutliers;

     /**
      * Created once when the class loads and shared by every instance; kernelRows caches
      * kernel.length, the row count the convolution expects alongside the kernel.
      */
     final static double[][] kernel   = UniformKernel.createUniform(1);
     final static int kernelRows = kernel.length;


     public GaussianStarFitter(float[][] d, float[] weights,
                               int kernelSize, int halfBoxSize,
                               int sampleStep, boolean removeOutliers,
                               boolean smooth ) {

          // Rows and columns come from the first row, so d needs at least one row and every row at
          // least d[0].length entries, or indexing throws.
          int rows = d.length;
          int cols = d[0].length;
          // Each float widens exactly to double, so the copy holds the same values; weights, by
          // contrast, keeps the caller's array reference.
          this.data = new double[rows][cols];
          for (int i = 0; i < rows; i++) {
               for (int j = 0; j < cols; j++) {
                    this.data[i][j] = d[i][j];
               }
          }
          this.kernelSize     = kernelSize;
          this.halfBoxSize    = halfBoxSize;
          this.weights        = weights;
          this.sampleStep     = sampleStep;
          this.smoothFlag     = smooth;
          this.removeOutliers = removeOutliers;
     }


     //----- Run the star fitting process ------------------------------
     protected Object[][] fitRows()
     {
          // Make sure we have enough stars for outlier rejection to work
          int N = data.length;
          // Below 128 rows the outlier pass is switched off for this run regardless of the
          // constructor flag, and memberTables is returned directly.
          if ( N < 128 ) this.removeOutliers = false;

          Object[][] memberTables = null;
          // One slot per row, filled at index i + k as results are read; a slot stays null when
          // its task failed or was cancelled.
          memberTables = new Object[data.length][];

          // Set up parallel processing
          int maxTasks = 1024; // Make sure we don't have too many workers
          // tasks holds only the current batch and is rebuilt for each one, so at most maxTasks
          // RowFitTasks are outstanding at a time.
          RowFitTask[] tasks;
          int taskCount = 0;

          for ( int i = 0; i < N; )
          {
               // The last batch is trimmed to what remains: with N = 2500 the batches are 1024,
               // 1024 and 452 tasks, covering rows 0-1023, 1024-2047 and 2048-2499.
               taskCount = maxTasks; if ( i + taskCount > N ) taskCount = N - i;
               // Checked before each batch is submitted, so a cancelled worker starts no new tasks
               // and returns null.
               if ( isCancelled() ) return null;
               tasks = new RowFitTask[taskCount];

               // Assign tasks to TaskExecutor
               for ( int k = 0; k < taskCount; k++ ) {
                    // Each task gets this worker and its absolute row index, which is also the
                    // memberTables slot its result lands in.
                    tasks[k] = new RowFitTask( this,  i + k );
                    // All tasks of the batch are submitted before any result is read, so they can
                    // run concurrently on the executor.
                    AstroPixelProcessor.executorA.submit( tasks[k] );
               }

               // Check for completion of all RowFitTasks
               for ( int k = 0; k < taskCount; k++ ) {
                    // Results are read strictly in submission order, polling every millisecond
                    // instead of blocking in get(); a slow early task holds back the reading of
                    // later ones even when they are already done.
                    while (!tasks[k].isDone()) {
                         try {
                              Thread.sleep(1);
                         } catch (InterruptedException ignore) {
                              // An interrupt while waiting cancels, with interruption, every task
                              // of the batch still referenced and drops those references.
                              for (int l = 0; l < tasks.length; l++) {
                                   if (tasks[l] != null) {
                                        tasks[l].cancel(true);
                                        tasks[l] = null;
                                   }
                              }
                         }
                    }
                    // Cleared first so that an exception from get() below leaves this row's slot
                    // null rather than holding an earlier value.
                    memberTables[(i + k)] = null;
                    try {
                         // Fetch data from completed task
                         memberTables[(i + k)] = (Object[]) tasks[k].get();

                    } catch (InterruptedException ignore) {
                     } catch (ExecutionException e) {
                         // An exception thrown inside the task arrives wrapped in
                         // ExecutionException; it goes to WorkerErrorDialog.showWorkerError with a
                         // label string and the loop carries on with the next row.
                         WorkerErrorDialog.showWorkerError( e, new String( "GeneralGaussianStarAnalyser" ) );
                    } catch (CancellationException ignore) {
                     }
                    // Dropping the finished task lets its result and state be collected before the
                    // batch ends.
                    tasks[k] = null;
                    // Checked after every row, so a cancel takes effect within one row result
                    // rather than at the end of a batch; remaining tasks are cancelled with
                    // interruption.
                    if ( isCancelled() ) {
                         for (int l = 0; l < tasks.length; l++) {
                              if (tasks[l] != null) {
                                   tasks[l].cancel(true);
                                   tasks[l] = null;
                              }
                         }
                         tasks = null;
                         // Returning null discards the rows already collected, so a cancelled run
                         // never yields a partly filled table.
                         return null;
                    }
               }
               // Cancels and releases any task of this batch still referenced before the next
               // batch is created.
               for (int k = 0; k < tasks.length; k++)
               {
                    if ( tasks[k] != null ) {
                         tasks[k].cancel( true );
                         tasks[k] = null;
                    }
               }
               // Go to the next set of RowFitTasks
               tasks = null;
               // Stepping by maxTasks rather than taskCount gives the same result: only the final
               // batch is short, and after it i is at least N.
               i += maxTasks;
          }

          // Now do some outlier removal
          Object[][] outlierTables = null;
          if ( removeOutliers ) {
               // The outlier task gets the whole per-row table and N, so it starts only after
               // every batch above has been collected.
               OutlierRemovalTask outlierTask = new OutlierRemovalTask ( this, memberTables, N );
               // Runs on a different executor from the row tasks, as one task for the whole table.
               IntegrationController.outlierExecutor.submit( outlierTask );

               // Same 1 ms polling as for the row tasks; an interrupt cancels the outlier task.
               while ( ! outlierTask.isDone() ) {
                    try { Thread.sleep(1); } catch (InterruptedException ignore) {
                         outlierTask.cancel( true );
                         outlierTask = null;  }
               }
               try {
                    // The outlier task's result replaces the per-row table as the value fitRows
                    // returns.
                    outlierTables = (Object[][]) outlierTask.get();
               } catch (InterruptedException ignore) {
                    // Any failure of the outlier pass cancels this worker itself, which makes the
                    // isCancelled() check below return null instead of an unfiltered table.
                    this.cancel( true );
               } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError( e, new String("OutlierRemoval") );
                    this.cancel( true );
               } catch (CancellationException ignore) {
                    this.cancel( true );
               }
               outlierTask = null;
               if ( this.isCancelled() ) {
                    return null;
               }
          }
          else {
               // Without the outlier pass the per-row table is returned as is, including any null
               // slots from failed rows.
               outlierTables = memberTables;
          }

          memberTables = null;

          // Either the outlier result or memberTables; this becomes the SwingWorker result that
          // get() hands back.
          return outlierTables;
     }

     // -----  SwingWorker functions ----------------------------------
     @Override
     protected Object doInBackground() {

          // Runs on the background thread; a null return marks cancellation, and an exception
          // escaping fitRows is rethrown from get() wrapped in ExecutionException.
          return fitRows();
     }

     @Override
     public void done()   {
          try {
               // Called only for its exceptions: when done runs the outcome is settled, so get()
               // does not block, and it throws CancellationException after a cancel or
               // ExecutionException if fitRows threw.
               this.get();
          } catch (InterruptedException ignore) {
          } catch (ExecutionException e) {
               // done runs on the event dispatch thread, so the error report for a failed
               // background run is made from that thread.
               WorkerErrorDialog.showWorkerError( e, new String("StarAnalyser") );
          } catch (CancellationException ignore) {
          }

          // free up memory
          data = null;
          // The input table and weights are released once the outcome has been checked.
          weights = null;
     }

     /**
      * Takes a square box img of rows x rows pixels and writes the y centroid to out[1][0] and the
      * x centroid to out[2][0], both measured from the centre index halfBoxSize; other entries of
      * out are untouched and out itself is returned. With smoothFlag set the smoothing overwrites
      * img, so the caller's pixels change; boxSize is the side length used for the convolution.
      */
     static double[][] computeCentroid(double[][] img, double[][] out,
                                       int halfBoxSize, int boxSize,
                                       boolean smoothFlag, double[][] kernel,
                                       int kernelRows, int kernelCenter) {

          int rows;
          double flux, sumX, sumY, sumFlux;
          double centroidX, centroidY;

          rows = img.length;

          // Smoothing runs before any sum, so the centroid is taken on the smoothed pixels.
          if ( smoothFlag ) convolveKernel( img, boxSize, kernel, kernelRows, kernelCenter );

          sumFlux = 0;
          sumX = 0;
          sumY = 0;

          for (int y = 0; y < rows; y++) {
               // Both loops run to rows, so the box is treated as square and any columns past rows
               // are ignored.
               for (int x = 0; x < rows; x++) {
                    // Only positive pixels contribute. If none is positive, sumFlux stays 0 and
                    // both centroids come out NaN from 0 / 0.
                    if ( img[y][x] > 0 ) {
                         // Use flux^2 star func to enhance centroid of compact source
                         flux = img[y][x] * img[y][x];
                         sumFlux += flux;
                         // Coordinates are counted from 1 here and the -1 below removes it again,
                         // so the result equals a 0-based weighted mean.
                         sumX += flux * ((double) x + 1);
                         sumY += flux * ((double) y + 1);
                    }
               }
          }
          // Move coordinates to center of array
          centroidY = (sumY / sumFlux) - 1 - halfBoxSize;
          // Example: a 7x7 box has halfBoxSize 3; if the only positive pixel is in column 5, sumX
          // / sumFlux = 6, giving 6 - 1 - 3 = 2, two pixels right of centre. A star symmetric
          // about the centre gives 0.
          centroidX = (sumX / sumFlux) - 1 - halfBoxSize;

          out[1][0] = centroidY;
          out[2][0] = centroidX;

          return out;
     }

     // -------- Convolving kernel utilities -------------------
     // Convolves the image in place. Near the borders only in-bounds
     // neighbours are used, normalised by their summed kernel weight.
     private static void convolveKernel( double[][] image, int sizeY, double[][] kernel, int kernelRows, int kernelCenter ) {

          // The kernel is taken as square, kernelRows by kernelRows, and the image as square with
          // side sizeY, so only the top-left sizeY x sizeY region of image is smoothed.
          int kernelX = kernelRows;
          int kernelY = kernelX;
          int sizeX = sizeY;
          double IconvK = 0.0;
          double vDx = 0;
          int xX;
          int yY;


          // Neighbours are read from unsmoothData, not image, because image is overwritten pixel
          // by pixel as the loops go; reading image would mix already-smoothed values into later
          // sums.
          double[][] unsmoothData = MatrixOperations.copy( image );

          for (int y = 0; y < sizeY; y++) {

               for (int x = 0; x < sizeX; x++) {

                    // Interior test: the whole kernel fits inside the image. With kernelCenter 1
                    // on a 7x7 image, x and y from 1 to 5 are interior and the outer ring of
                    // pixels takes the border path.
                    if ( x >= kernelCenter && x < sizeX - kernelCenter && y >= kernelCenter && y < sizeY - kernelCenter) {
                         IconvK = 0.0;
                         for (int i = 0; i < kernelY; i++) {
                              for (int j = 0; j < kernelX; j++ ) {
                                   // Interior pixels get the plain weighted sum with the kernel as
                                   // given and no division; only border pixels are renormalised.
                                   IconvK += unsmoothData[y + (i - kernelCenter)][x + (j - kernelCenter)] * kernel[i][j];
                              }
                         }
                    }
                    else  {
                         double valid = 0;
                         double yEntry = 0;
                         IconvK = 0.0;
                         for (int i = 0; i < kernelY; i++) {
                              for (int j = 0; j < kernelX; j++) {
                                   xX = x + (j - kernelCenter);
                                   yY = y + (i - kernelCenter);
                                   // Taps that fall outside the image are skipped, and their
                                   // weight is left out of valid.
                                   if ( xX >= 0 && xX < sizeX && yY >= 0 && yY < sizeY ) {
                                        vDx = unsmoothData[yY][xX];
                                        yEntry = kernel[i][j];
                                        IconvK += vDx * yEntry;
                                        valid += kernel[i][j];
                                   }
                              }
                         }
                         // Dividing by the in-bounds weight keeps border values on the same scale:
                         // with a 3x3 kernel of equal weights w, corner pixel (0,0) has 4 valid
                         // taps, so the result is their sum times w over 4w, the mean of those
                         // four values.
                         IconvK = IconvK / valid;
                    }
                    // The result goes straight into the caller's image, which is why the copy
                    // above is read instead.
                    image[y][x] = IconvK;
               }
          }
          unsmoothData = null;
     }


     // ----- 2D Gaussian x & y full fit ---------------------------------

     private static Object[] buildInitialState ( double[][] image, double[] starStats )
     {
          // Six-row column vector in the layout all fits return: amplitude, x centre, y centre,
          // rotation, x variance, y variance.
          double[][] state = new double[6][1];
          // Amp = peak flux
          state[0][0] = starStats[3] - starStats[6];
          // Location (image coord x,y) =0
          state[1][0] = 0.0 ;
          state[2][0] = 0.0 ;
          // Rotation = 0
          state[3][0] = 0;
          // x variance = (FWHM/2.35482)^2
          state[4][0] = (starStats[16]/2.35482)*(starStats[16]/2.35482);
          // y variance = (FWHM/2.35482)^2
          state[5][0] = (starStats[17]/2.35482)*(starStats[17]/2.35482);
          // Use the larger variance for both axes
          if ( state[4][0] > state[5][0] ) {
               // The larger variance is copied to both axes, giving a round start: FWHMs 4.70964
               // and 3.5 give variances 4.0 and about 2.21, and both become 4.0.
               state[5][0] = state[4][0];
          } else if ( state[4][0] < state[5][0] ) {
               state[4][0] = state[5][0];
          }
          // Only clears the local parameter; the caller's array is unaffected.
          starStats = null;
          // Packed in the same four-slot form the fits return, here with error 0.0, iteration
          // count 1 and the sample array in slot 3.
          Object[] params = new Object[4];
          params[0] = state;
          params[1] = 0.0;
          params[2] = 1;
          params[3] = image;
          state = null;
          return params;
     }

     /**
      * Least-squares fit of a rotated elliptical Gaussian to image, whose rows are samples {x, y,
      * value}; starStats supplies the starting amplitude (entry 3 minus entry 6) and two FWHMs
      * (entries 16 and 17). Each pass builds residuals and a central-difference Jacobian, forms a
      * steepest-descent step and, when J^T J inverts, a Gauss-Newton step, blends them within the
      * trust size maxStep, and keeps the trial only if the real drop in half the squared error
      * exceeds a quarter of the predicted drop.
      */
     static Object[] fitFullGaussian( double [][] image, double [] starStats ) {

          int order = 6;
          double[][] state = new double[order][1];

          // Set up initial iterative state
          // Amp = peak flux
          double initAmp = starStats[3] - starStats[6];
          state[0][0] =   initAmp ;
          // Location (image coord x,y)
          state[1][0] = 0.01 ;
          // Starting at 0.01 makes the first relative difference step eps * 0.01 = 1e-7, the same
          // size as the fallback step used when a parameter is exactly zero.
          state[2][0] = 0.01 ;
          // Rotation (radians)
          state[3][0] = 0.01;
          // x variance = (FWHM/2.35482)^2
          double initXVar = (starStats[16]/2.35482)*(starStats[16]/2.35482);
          // Dividing an FWHM by 2.35482 gives sigma and squaring gives variance: FWHM 4.70964
          // gives sigma 2 and variance 4.
          state[4][0] = initXVar;
          // y variance = (FWHM/2.35482)^2
          double initYVar = (starStats[17]/2.35482)*(starStats[17]/2.35482);
          state[5][0] = initYVar;

          // RMS error of the starting state; chi0 and chi1 hold the previous and current RMS for
          // the relative-change test.
          double chi1 = chiSquareFull( image, state );

          int rows = image.length;
          // eps serves twice: as the relative size of each finite-difference step and as the
          // tolerance on the relative change in RMS.
          double eps = 0.00001;
          // Initial trust size; it doubles after very good steps and halves after rejected ones.
          double MAXSTEP = 1.e-4;
          double maxFn;
          double maxStep = MAXSTEP;
          // Floor for the trust size: from 1e-4, fourteen consecutive rejections halve it to about
          // 6.1e-9, below 1e-8, and end the loop; thirteen leave about 1.22e-8.
          double minStep = 1.e-8;
          double chi0 = chi1;
          // The loop never gets near maxIter, since the k > 250 check at the bottom returns null
          // after pass 251.
          int maxIter = 10000;
          // Set to the pass index at which the loop breaks; the -1 start never reaches the result,
          // because a loop that does not break returns null.
          int iterNumber = -1;

          // Allocated once and overwritten each pass: jacobian holds rows x 6 partial derivatives
          // of the model, jT its transpose, r the residual column.
          double[][] jacobian = new double[rows][order];
          double[][] jT       = new double[order][rows];
          double[][] r        = new double[rows][1];

          for (int k = 0; k < maxIter; k++ ) {

               chi0 = chi1;

               // --------- Elliptical Gaussian -------------------
               // x^2.A + x.y.B + y^2.C
               double v200 = (Math.cos(state[3][0]) * Math.cos(state[3][0]));
               double v020 = (Math.sin(state[3][0]) * Math.sin(state[3][0]));
               double v110 = Math.sin(2.0 * state[3][0]);

               // a, b and c are the quadratic-form coefficients of the rotated Gaussian. At
               // rotation 0 with variances 4 and 9 they are a = 1/8, b = 0, c = 1/18, so the
               // exponent is -(x^2/8 + y^2/18).
               double a = v200 / (2.0 * state[4][0]) + v020 / (2.0 * state[5][0]);
               double b = 2.0 * (- v110 / (4.0 * state[4][0]) + v110 / (4.0 * state[5][0]) );
               double c = v020 / (2.0 * state[4][0]) + v200 / (2.0 * state[5][0]);

               // ------------  New r vector method -------------------------
               // Compute initial residue of current state --------------------
               for (int i = 0; i < rows; i++)
               {
                    double xxx = (image[i][0] - state[1][0]);
                    double yyy = (image[i][1] - state[2][0]);
                    double v   = state[0][0] * Math.exp(-(a * xxx * xxx + b * xxx * yyy + c * yyy * yyy));
                    // Residual is measured value minus model value, so a positive r means the
                    // sample is brighter than the model.
                    r[i][0] = (image[i][2] - v);
               }

               // ------------ Compute numerical Jacobian (central differences) -----------------
               for (int i = 0; i < rows; i++) {

                    // The same coefficients as above, recomputed for each sample; the parameter
                    // shifts below replace only the terms they affect.
                    double v200b = (Math.cos(state[3][0]) * Math.cos(state[3][0]));
                    double v020b = (Math.sin(state[3][0]) * Math.sin(state[3][0]));
                    double v110b = Math.sin(2.0 * state[3][0]);

                    double aa = v200b / (2.0 * state[4][0]) + v020b / (2.0 * state[5][0]);
                    double ab = 2.0 * (-v110b / (4.0 * state[4][0]) + v110b / (4.0 * state[5][0]) );
                    double ac = v020b / (2.0 * state[4][0]) + v200b / (2.0 * state[5][0]);

                    double xP = (image[i][0] - state[1][0]);
                    double yP = (image[i][1] - state[2][0]);

                    double v = -(aa * xP * xP + ab * xP * yP + ac * yP * yP);

                    // 1. Amp = peak flux
                    double delta = eps * state[0][0];
                    // Each step is relative to its parameter; when the parameter is exactly 0 the
                    // step falls back to a fixed size so the division by 2 * delta is defined.
                    if ( delta == 0.0 ) delta = eps * initAmp;  // delta set minimal
                    double expPlus0 = (state[0][0] + delta) * Math.exp(v);
                    double expMinus0 = (state[0][0] - delta) * Math.exp(v);

                    // The model is linear in amplitude, so this difference equals exp(v) apart
                    // from rounding.
                    jacobian[i][0] = (expPlus0 - expMinus0) / (2 * delta);
                    jT[0][i] = jacobian[i][0];

                    // 2. X location
                    delta = eps * state[1][0];
                    if ( delta == 0.0 ) delta = eps * 0.01;  // delta set minimal
                    double xPlus = (image[i][0] - (state[1][0] + delta));
                    double vPlus = -(aa * xPlus * xPlus + ab * xPlus * yP + ac * yP * yP);
                    double expPlus1 = state[0][0] * Math.exp(vPlus);
                    double xMinus = (image[i][0] - (state[1][0] - delta));
                    double vMinus = -(aa * xMinus * xMinus + ab * xMinus * yP + ac * yP * yP);
                    double expMinus1 = state[0][0] * Math.exp(vMinus);
                    // Central difference (f(p + delta) - f(p - delta)) / (2 delta), with only the
                    // x centre shifted.
                    jacobian[i][1] = (expPlus1 - expMinus1) / (2 * delta);
                    jT[1][i] = jacobian[i][1];

                    // 3. Y location
                    delta = eps * state[2][0];
                    if ( delta == 0.0 ) delta = eps * 0.01;  // delta set minimal
                    // yPlus and yMinus hold the unshifted x offset; only the y offset moves in
                    // this derivative.
                    double yPlus = (image[i][0] - state[1][0]);
                    double yyPlus = (image[i][1] - (state[2][0] + delta));
                    double vyPlus = -(aa * yPlus * yPlus + ab * yPlus * yyPlus + ac * yyPlus * yyPlus);
                    double expPlus2 = state[0][0] * Math.exp(vyPlus);
                    double yMinus = (image[i][0] - state[1][0]);
                    double yyMinus = (image[i][1] - (state[2][0] - delta));
                    double vyMinus = -(aa * yMinus * yMinus + ab * yMinus * yyMinus + ac * yyMinus * yyMinus);
                    double expMinus2 = state[0][0] * Math.exp(vyMinus);
                    jacobian[i][2] = (expPlus2 - expMinus2) / (2 * delta);
                    jT[2][i] = jacobian[i][2];

                    // 4. T rotation
                    delta = eps * state[3][0];
                    if ( delta == 0.0 ) delta = eps * 0.01;  // delta set minimal
                    // Rotation enters all three coefficients, so they are rebuilt at angle plus
                    // and minus delta while the offsets stay fixed.
                    double v200t = (Math.cos(state[3][0]+delta) * Math.cos(state[3][0]+delta));
                    double v020t = (Math.sin(state[3][0]+delta) * Math.sin(state[3][0]+delta));
                    double v110t = Math.sin(2.0 * (state[3][0]+delta));
                    double aat = v200t / (2.0 * state[4][0]) + v020t / (2.0 * state[5][0]);
                    double abt = 2.0 * (-v110t / (4.0 * state[4][0]) + v110t / (4.0 * state[5][0]) );
                    double act = v020t / (2.0 * state[4][0]) + v200t / (2.0 * state[5][0]);
                    double Pt = (image[i][1] - state[2][0]);
                    double expPlus3 = state[0][0] * Math.exp(-(aat * yPlus * yPlus + abt * yPlus * Pt + act * Pt * Pt));
                    double v200t2 = (Math.cos(state[3][0] - delta) * Math.cos(state[3][0] - delta));
                    double v020t2 = (Math.sin(state[3][0] - delta) * Math.sin(state[3][0] - delta));
                    double v110t2 = Math.sin(2.0 * (state[3][0] - delta));
                    double aat2 = v200t2 / (2.0 * state[4][0]) + v020t2 / (2.0 * state[5][0]);
                    double abt2 = 2.0 * (-v110t2 / (4.0 * state[4][0]) + v110t2 / (4.0 * state[5][0]) );
                    double act2 = v020t2 / (2.0 * state[4][0]) + v200t2 / (2.0 * state[5][0]);
                    // yPlus and Pt are the unshifted x and y offsets
                    double expMinus3 = state[0][0] * Math.exp(-(aat2 * yPlus * yPlus + abt2 * yPlus * Pt + act2 * Pt * Pt));
                    jacobian[i][3] = (expPlus3 - expMinus3) / (2 * delta);
                    jT[3][i] = jacobian[i][3];

                    // 5. X width
                    delta = eps * state[4][0];
                    double v200w = (Math.cos(state[3][0]) * Math.cos(state[3][0]));
                    double v020w = (Math.sin(state[3][0]) * Math.sin(state[3][0]));
                    double v110w = Math.sin(2.0 * state[3][0]);
                    // The trig terms v200w, v020w and v110w are computed once here and reused for
                    // the y-variance derivative below.
                    if ( delta == 0.0 ) delta = eps * initXVar;  // delta set minimal
                    // The model exponent with only the x variance replaced by x variance plus
                    // delta; the next line uses x variance minus delta.
                    double expPlus4 = state[0][0] * Math.exp(-((v200w / (2.0 * (state[4][0] + delta)) + v020w / (2.0 * state[5][0])) * yPlus * yPlus + 2.0 * ( -(v110w / (4.0 * (state[4][0] + delta))) + v110w / (4.0 * state[5][0])) * yPlus * Pt + (v020w / (2.0 * (state[4][0] + delta)) + v200w / (2.0 * state[5][0])) * Pt * Pt));
                    double expMinus4 = state[0][0] * Math.exp(-((v200w / (2.0 * (state[4][0] - delta)) + v020w / (2.0 * state[5][0])) * yPlus * yPlus + 2.0 * ( -(v110w / (4.0 * (state[4][0] - delta))) + v110w / (4.0 * state[5][0])) * yPlus * Pt + (v020w / (2.0 * (state[4][0] - delta)) + v200w / (2.0 * state[5][0])) * Pt * Pt));
                    jacobian[i][4] = (expPlus4 - expMinus4) / (2 * delta);
                    jT[4][i] = jacobian[i][4];

                    // 6. Y width
                    delta = eps * state[5][0];
                    if ( delta == 0.0 ) delta = eps * initYVar;  // delta set minimal
                    // expPlus3 and expMinus3 are reused to hold the model at y variance plus and
                    // minus delta; the rotation derivative was stored before they are overwritten.
                    expPlus3 = state[0][0] * Math.exp(-((v200w / (2.0 * state[4][0]) + v020w / (2 * (state[5][0] + delta))) * yPlus * yPlus + 2.0 * ( -(v110w / (4.0 * state[4][0])) + v110w / (4 * (state[5][0] + delta))) * yPlus * Pt + (v020w / (2 * state[4][0]) + v200w / (2 * (state[5][0] + delta))) * Pt * Pt));
                    expMinus3 = state[0][0] * Math.exp(-((v200w / (2.0 * state[4][0]) + v020w / (2 * (state[5][0] - delta))) * yPlus * yPlus + 2.0 * ( -(v110w / (4.0 * state[4][0])) + v110w / (4 * (state[5][0] - delta))) * yPlus * Pt + (v020w / (2 * state[4][0]) + v200w / (2 * (state[5][0] - delta))) * Pt * Pt));
                    jacobian[i][5] = (expPlus3 - expMinus3) / (2 * delta);
                    jT[5][i] = jacobian[i][5];
               }

               // ---------- Optimize step size -------------
               // Compute g and h matrices
               double[][] g = multiply(jT,r);
               // g, computed just above as J^T r, is the negative gradient of half the summed
               // squared residuals, since r is data minus model; gg is the scalar g^T g.
               double TT[][] = MatrixOperations.transpose(g);
               double[][] gg = multiply(TT,g);
               // multiplyTransposed(jacobian, jT) returns jT times jacobian, the 6 x 6 matrix J^T
               // J used as the Gauss-Newton approximation of the Hessian; B is the scalar g^T A g.
               double[][] A = multiplyTransposed(jacobian,jT);
               double[][] B = multiply(TT,multiply(A,g));

               TT = null;
               double[][] h = new double[state.length][1];

               for (int i = 0; i < state.length; i++) {
                    // Cauchy step h = -(g^T g / g^T A g) g. Because the trial state is state minus
                    // the step, subtracting h moves along +g, the steepest-descent direction, by
                    // the amount that minimises the quadratic model on that line.
                    h[i][0] = -(gg[0][0] /B[0][0]) * g[i][0];
               }
               B = null;
               gg = null;

               // maxFn measures h with GeometryUtils.sumSquaredXNorm and is compared with maxStep
               // as the trust-region limit.
               maxFn = GeometryUtils.sumSquaredXNorm(h);
               boolean dogLeg = true;

               // Sometimes this matrix can't be inverted
               double[][] inv = MatrixOperations.inverse(A);
               // When MatrixOperations.inverse returns null no Gauss-Newton direction is available
               // and only the steepest-descent step h is used.
               if (inv == null) dogLeg = false;
               double[][] y = new double[state.length][1];
               if ( dogLeg ) {
                    // Gauss-Newton direction
                    double[][] JT = multiply(inv, g);
                    //      Now compute Powell dog-leg step y
                    for (int i = 0; i < state.length; i++) {
                         // Negating A^-1 g makes state minus y equal state plus (J^T J)^-1 J^T r,
                         // the Gauss-Newton update.
                         JT[i][0] = -JT[i][0];
                    }
                    double alpha;
                    if ( maxFn >= maxStep ) {
                         // A Cauchy step beyond the trust limit is scaled by maxStep / maxFn: a
                         // maxFn of 4e-4 with maxStep 1e-4 keeps a quarter of h.
                         alpha = (maxStep / maxFn );
                         for (int i = 0; i < state.length; i++) {
                              y[i][0] = alpha * h[i][0];
                         }
                    } else {
                         double[][] d = new double[state.length][1];
                         for (int i = 0; i < state.length; i++) {
                              d[i][0] = JT[i][0] - h[i][0];
                         }
                         // Otherwise the step moves from h toward the Gauss-Newton step along d.
                         // Example: maxStep 1e-4, maxFn 4e-5 and a d measure of 1.2e-4 give alpha
                         // 0.5 + 1 = 1.5, so y = h + 0.5 d, halfway between the two.
                         alpha = (maxStep - maxFn) / GeometryUtils.sumSquaredXNorm(d);
                         alpha = alpha + 1.0;
                         if ( alpha > 2.0 ) {
                              // Capping alpha at 2 limits the step to h + d, which is exactly the
                              // Gauss-Newton step.
                              alpha = 2.0;
                         }
                         JT = null;
                         for (int l = 0; l < state.length; l++) {
                              y[l][0] = h[l][0] + (alpha - 1.0) * d[l][0];
                         }
                         d = null;
                    }
                    inv = null;
                    h = null;
               }
               else  {
                    // Without an inverse the step is h itself, scaled down only when it exceeds
                    // the trust limit.
                    if ( maxFn >= maxStep )  {
                         double alpha = (maxStep / maxFn );
                         for (int ll = 0; ll < state.length; ll++) {
                              y[ll][0] = alpha * h[ll][0];
                         }
                    }
                    else  {
                         double alpha = 1;
                         for (int m = 0; m < state.length; m++) {
                              y[m][0] = alpha * h[m][0];
                         }
                    }
                    h = null;
               }
               // -----  Test the Y step impact
               double[][] st = MatrixOperations.transpose(y);
               // C = y^T g and D = y^T A y; term = -C - D/2 is the drop in half the squared error
               // that the linear model predicts for moving the state by -y.
               double[][] C = multiply(st , g);
               double[][] D = multiply(st , multiply(A, y));
               double term = -C[0][0] - 0.5 * D[0][0];
               g = null;
               st = null;
               A = null;
               C = null;
               D = null;

               double[][] testP   = new double[state.length][state[0].length];
               for (int i = 0; i < y.length; i++) {
                    testP[i][0] = state[i][0] - y[i][0];
               }
               double valTest      = halfChiSquareFull( image, testP);
               double valOrig      = halfChiSquareFull( image, state);
               // Gain ratio: the actual drop in half the squared error over the predicted drop; 1
               // means the linear model was exact.
               double valueRatio   = (valOrig - valTest) / term;
               // Accepts only a real decrease larger than a quarter of the prediction; the single
               // & evaluates both comparisons, with the same outcome as &&.
               if (valueRatio > 0.25 & valOrig - valTest > 0) {
                    // Step is successful
                    chi1 = chiSquareFull( image,  testP);
                    if (valueRatio > 0.75) {
                         // Model is very good so double the step limit
                         maxStep = maxStep + maxStep;
                    }
                    state  = testP;
                    testP   = null;
                    y       = null;
                    // Stops when the relative change in RMS falls below eps: RMS going from
                    // 10.00005 to 10.0 gives 5e-6 and ends the loop.
                    double relFunctDiff = Math.abs((chi1-chi0)/chi1);
                    if ( relFunctDiff < eps ) {
                         iterNumber = k;
                         break;
                    }
               }
               else {
                    // Step is unsuccessful
                    testP = null;
                    y = null;
                    // A rejected step leaves state and chi1 unchanged and halves the trust size,
                    // so the next pass tries a shorter step from the same point.
                    maxStep = maxStep / 2;
                    if (maxStep < minStep) {
                         iterNumber = k;
                         break;
                    }
               }
               // Checked after the convergence and floor tests, so a break at k = 251 still
               // succeeds, but finishing pass 251 without one returns null, which callers get in
               // place of a result.
               if( k > 250 ) {
                    return null;
               }
          }

          jacobian     = null;
          r            = null;
          jT           = null;
          starStats    = null;
          // Recomputed from the final state with chiSquareFull, so slot 1 holds the plain RMS
          // residual.
          double weightedRMSE =  chiSquareFull( image, state );
          // Pack results
          Object[] params = new Object[4];
          // Slot 0 the 6 x 1 state, slot 1 the RMS, slot 2 the pass index at which the loop
          // stopped, slot 3 the sample array passed in.
          params[0] = state;
          params[1] = weightedRMSE;
          params[2] = iterNumber;
          params[3] = image;
          return params;
     }     // end solution method


     /**
      * Root mean square of the residuals over all samples: residuals 3 and 4 over two samples give
      * sqrt(25 / 2), about 3.54. With no samples the result is NaN from 0 / 0.
      */
     private static double chiSquareFull( double[][] image, double[][] state ) {

          int rows = image.length;
          double funct = 0;
          // Compute the RMS of the residue
          double v200 = (Math.cos(state[3][0]) * Math.cos(state[3][0]));
          double v020 = (Math.sin(state[3][0]) * Math.sin(state[3][0]));
          double v110 = Math.sin(2.0 * state[3][0]);
          double a = v200 / (2.0 * state[4][0]) + v020 / (2.0 * state[5][0]);
          double b = 2.0 * (-v110 / (4.0 * state[4][0]) + v110 / (4.0 * state[5][0]) );
          double c = v020 / (2.0 * state[4][0]) + v200 / (2.0 * state[5][0]);
          for (int i = 0; i < rows; i++)  {
               double xxx = (image[i][0] - state[1][0]);
               double yyy = (image[i][1] - state[2][0]);
               double v = state[0][0] * Math.exp(-(a * xxx * xxx + b * xxx * yyy + c * yyy * yyy));
               double r = image[i][2] - v;
               funct += (r * r);
          }
          funct = Math.sqrt(funct / rows);
          return funct;
     }

     /**
      * Half the sum of squared residuals, the quantity whose change term predicts in the fit loop;
      * residuals 3 and 4 give 12.5. Unlike chiSquareFull it is not divided by the sample count.
      */
     private static double halfChiSquareFull( double[][] image, double[][] state ) {

          int rows = image.length;
          double funct = 0;
          // Compute half the sum of square residue
          double v200 = (Math.cos(state[3][0]) * Math.cos(state[3][0]));
          double v020 = (Math.sin(state[3][0]) * Math.sin(state[3][0]));
          double v110 = Math.sin(2.0 * state[3][0]);
          double a = v200 / (2.0 * state[4][0]) + v020 / (2.0 * state[5][0]);
          double b = 2.0 * (-v110 / (4.0 * state[4][0]) + v110 / (4.0 * state[5][0]) );
          double c = v020 / (2.0 * state[4][0]) + v200 / (2.0 * state[5][0]);
          for (int i = 0; i < rows; i++)  {
               double xxx = (image[i][0] - state[1][0]);
               double yyy = (image[i][1] - state[2][0]);
               double v = state[0][0] * Math.exp(-(a * xxx * xxx + b * xxx * yyy + c * yyy * yyy));
               double r = image[i][2] - v;
               funct += (r * r);
          }
          return 0.5 * funct;
     }

     /**
      * Same trust-region loop as fitFullGaussian with five parameters (amplitude, x centre, y
      * centre, x variance, y variance), the ellipse axes fixed to x and y. The result is expanded
      * to the six-slot layout with rotation 0, matching the other fits.
      */
     static Object[] fitEllipticalGaussian ( double [][] image, double [] starStats )
     {
          int order = 5;
          double[][] state = new double[order][1];

          // Set up initial iterative state
          // Amp = peak flux
          double initAmp = starStats[3] - starStats[6];
          state[0][0] =   initAmp  ;
          // Location (image coord x,y)
          state[1][0] = 0.01;
          // Variances follow in slots 3 and 4 here, one index lower than in the six-parameter
          // layout.
          state[2][0] = 0.01;
          // x variance = (FWHM/2.35482)^2
          double initXVar = (starStats[16]/2.35482)*(starStats[16]/2.35482);
          state[3][0] = initXVar;
          // y variance = (FWHM/2.35482)^2
          double initYVar = (starStats[17]/2.35482)*(starStats[17]/2.35482);
          state[4][0] = initYVar;

          // rmsErrorElliptic reads the five-slot state, so it is used only before the expansion at
          // the end.
          double chi1 = rmsErrorElliptic( image, state );
          int rows = image.length;
          double eps = 0.00001;
          double MAXSTEP = 1.e-4;
          double maxFn;
          double maxStep = MAXSTEP;
          double minStep = 1.e-8;
          double chi0 = chi1;
          int maxIter = 10000;
          int iterNumber = -1;
          double[][] jacobian = new double[rows][order];
          double[][] jT = new double[order][rows];
          double[][] r = new double[rows][1] ;

          for (int k = 0; k < maxIter; k++ )
          {
               chi0 = chi1;
               // ---------- Elliptical Gaussian ----------------------------
               double a = 1.0 / (2.0 * state[3][0]);
               // With no rotation the cross term vanishes and each axis has 1/(2 variance);
               // variance 4 gives 0.125.
               double b = 1.0  / (2.0 * state[4][0]);

               // ------------  New r vector method ---------------------------
               for (int i = 0; i < rows; i++) {
                    double xxx = (image[i][0] - state[1][0]);
                    double yyy = (image[i][1] - state[2][0]);
                    double v   = state[0][0] * Math.exp(-(a * xxx * xxx + b * yyy * yyy));
                    r[i][0] = (image[i][2] - v);
               }

               // ------------ Compute numerical Jacobian -----------------------
               for (int i = 0; i < rows; i++) {

                    // aaa and bbb equal a and b above; they are held fixed while one parameter at
                    // a time is shifted.
                    double aaa = 1.0 / (2.0 * state[3][0]);
                    double bbb = 1.0 / (2.0 * state[4][0]);

                    double xP = (image[i][0] - state[1][0]);
                    double yP = (image[i][1] - state[2][0]);
                    double v =  -(aaa * xP * xP + bbb * yP * yP);
                    // 1. Amp = peak flux
                    double delta = eps * state[0][0];
                    if ( delta == 0.0 ) delta = eps * initAmp;  // delta set minimal

                    double expPlus0  = (state[0][0] + delta) * Math.exp(v);

                    double expMinus0 = (state[0][0] - delta) * Math.exp(v);

                    jacobian[i][0] = (expPlus0 - expMinus0) / (2 * delta);
                    jT[0][i] = jacobian[i][0];

                    // 2. X location
                    delta = eps * state[1][0];
                    if ( delta == 0.0 ) delta = eps * 0.01;  // delta set minimal

                    double xPlus = (image[i][0] - (state[1][0] + delta));
                    double vPlus = -(aaa * xPlus * xPlus + bbb * yP * yP);
                    double expPlus1 = state[0][0] * Math.exp(vPlus);

                    double xMinus = (image[i][0] - (state[1][0] - delta));
                    double vMinus = -(aaa * xMinus * xMinus + bbb * yP * yP);
                    double expMinus1 = state[0][0] * Math.exp(vMinus);

                    jacobian[i][1] = (expPlus1 - expMinus1) / (2 * delta);
                    jT[1][i] = jacobian[i][1];

                    // 3. Y location
                    delta = eps * state[2][0];
                    if ( delta == 0.0 ) delta = eps * 0.01;  // delta set minimal

                    // yPlus and yMinus hold the unshifted x offset; the two variance derivatives
                    // below also use yPlus for it.
                    double yPlus = (image[i][0] - state[1][0]);
                    double yyPlus = (image[i][1] - (state[2][0] + delta));

                    double vyPlus = -(aaa * yPlus * yPlus + bbb * yyPlus * yyPlus);
                    double expPlus2 = state[0][0] * Math.exp(vyPlus);

                    double yMinus = (image[i][0] - state[1][0]);
                    double yyMinus = (image[i][1] - (state[2][0] - delta));

                    double vyMinus = -(aaa * yMinus * yMinus + bbb * yyMinus * yyMinus);
                    double expMinus2 = state[0][0] * Math.exp(vyMinus);

                    jacobian[i][2] = (expPlus2 - expMinus2) / (2 * delta);
                    jT[2][i] = jacobian[i][2];

                    // 4. X width
                    delta = eps * state[3][0];
                    if ( delta == 0.0 ) delta = eps * initXVar;  // delta set minimal
                    // Only the x variance is shifted; bbb * yP * yP keeps the y term at its
                    // current value.
                    double expPlus3 = state[0][0] * Math.exp(-(1.0 / (2.0 * (state[3][0] + delta)) * yPlus * yPlus + bbb * yP * yP));
                    double expMinus3 = state[0][0] * Math.exp(-(1.0 / (2.0 * (state[3][0] - delta)) * yPlus * yPlus + bbb * yP * yP));

                    jacobian[i][3] = (expPlus3 - expMinus3) / (2 * delta);
                    jT[3][i] = jacobian[i][3];

                    // 5. Y width
                    delta = eps * state[4][0];
                    if ( delta == 0.0 ) delta = eps * initYVar;  // delta set minimal
                    // Only the y variance is shifted; aaa * yPlus * yPlus keeps the x term.
                    double vyPlus1 = -(aaa * yPlus * yPlus + 1.0 / (2.0 * (state[4][0] + delta)) * yP * yP);
                    double expPlus4 = state[0][0] * Math.exp(vyPlus1);
                    double vyMinus1 = -(aaa * yPlus * yPlus + 1.0 / (2.0 * (state[4][0] - delta)) * yP * yP);
                    double expMinus4 = state[0][0] * Math.exp(vyMinus1);

                    jacobian[i][4] = (expPlus4 - expMinus4) / (2 * delta);
                    jT[4][i] = jacobian[i][4];
               }

               // ---------- Optimize step size --------------------------------
               // Compute g and h matrices
               double[][] g = multiply(jT,r);

               // From here through the accept test the step logic matches fitFullGaussian, with a
               // 5 x 5 J^T J and the elliptic error functions.
               double[][] TT = MatrixOperations.transpose(g);
               double[][] gg = multiply(TT,g);
               // Now compute h
               double[][] A = multiplyTransposed(jacobian,jT);
               double[][] B = multiply(TT,multiply(A,g));
               TT = null;
               double[][] h = new double[state.length][1];
               for (int i = 0; i < state.length; i++) {
                    h[i][0] = -(gg[0][0] / B[0][0]) * g[i][0];
               }
               B = null;
               gg = null;

               maxFn = GeometryUtils.sumSquaredXNorm(h);

               // Sometimes this matrix can't be inverted
               boolean dogLeg = true;
               double[][] inv = MatrixOperations.inverse(A);
               if (inv == null) dogLeg = false;
               double alpha;
               double[][] y = new double[state.length][1];

               if ( dogLeg ) {
                    // Gauss-Newton direction
                    double[][] JT = multiply(inv, g);
                    // Now compute Powell dog-leg step y
                    for (int i = 0; i < state.length; i++) {
                         JT[i][0] = -JT[i][0];
                    }

                    if ( maxFn >= maxStep ) {
                         alpha = (maxStep / maxFn );
                         for (int i = 0; i < state.length; i++) {
                              y[i][0] = alpha * h[i][0];
                         }
                    } else {
                         double[][] d = new double[state.length][1];
                         for (int i = 0; i < state.length; i++) {
                              d[i][0] = JT[i][0] - h[i][0];
                         }
                         alpha = (maxStep - maxFn) / GeometryUtils.sumSquaredXNorm(d);
                         alpha = alpha + 1.0;
                         if ( alpha > 2.0 ) {
                              alpha = 2.0;
                         }
                         JT = null;
                         for (int l = 0; l < state.length; l++) {
                              y[l][0] = h[l][0] + (alpha - 1.0) * d[l][0];
                         }
                         d = null;
                    }
                    inv = null;
                    h = null;
               } else  {
                    if ( maxFn >= maxStep )  {
                         alpha = (maxStep / maxFn );
                         for (int ll = 0; ll < state.length; ll++) {
                              y[ll][0] = alpha * h[ll][0];
                         }
                    } else  {
                         alpha = 1;
                         for (int m = 0; m < state.length; m++) {
                              y[m][0] = alpha * h[m][0];
                         }
                    }
                    h = null;
               }
               // -----  Test the Y step impact
               double[][] st = MatrixOperations.transpose(y);
               double[][] C = multiply(st , g);
               double[][] D = multiply(st , multiply(A, y));
               // Predicted drop in half the squared error for the move state - y.
               double term = -C[0][0] - 0.5 * D[0][0];
               g = null;
               st = null;
               A = null;
               C = null;
               D = null;

               double[][] testP   = new double[state.length][state[0].length];
               for (int i = 0; i < y.length; i++) {
                    testP[i][0] = state[i][0] - y[i][0];
               }
               double valTest      = halfChiSquareElliptic( image, testP);
               double valOrig      = halfChiSquareElliptic( image, state);
               double valueRatio   = (valOrig - valTest) / term;
               // Same gain-ratio acceptance as the six-parameter fit, measured with
               // halfChiSquareElliptic.
               if (valueRatio > 0.25 & valOrig - valTest > 0) {
                    // Step is successful
                    chi1 = rmsErrorElliptic( image,  testP);
                    if (valueRatio > 0.75) {
                         maxStep = maxStep + maxStep;
                    }
                    state  = testP;
                    testP   = null;
                    y       = null;
                    double relFunctDiff = Math.abs((chi1-chi0)/chi1);
                    if ( relFunctDiff < eps ) {
                         iterNumber = k;
                         break;
                    }
               }
               else {
                    // Step is unsuccessful
                    testP = null;
                    y = null;
                    // The loop ends once the halved trust size falls below 1e-8.
                    maxStep = maxStep / 2;
                    if (maxStep < minStep) {
                         iterNumber = k;
                         break;
                    }
               }
               // Same pass limit as fitFullGaussian: null after pass 251 without a stop.
               if ( k > 250 ) {
                    return null;
               }
          }

          jacobian = null;
          r = null;
          jT = null;
          //----- Expand to the six-parameter layout with zero rotation
          double[][] tmpState = new double[6][1];
          // Variances move from slots 3 and 4 to slots 4 and 5, and slot 3 gets rotation 0, giving
          // the six-slot layout of fitFullGaussian.
          tmpState[0][0] = state[0][0];  // peak flux
          tmpState[1][0] = state[1][0];  // x center
          tmpState[2][0] = state[2][0];  // y center
          tmpState[3][0] = 0.0;          // rotation
          tmpState[4][0] = state[3][0];  // x variance
          tmpState[5][0] = state[4][0];  // y variance
          state = null;
          state = tmpState;
          // chi1 holds the RMS error of the final state
          double weightedRMSE =  chi1;

          // Pack results
          Object[] params = new Object[4];
          // The error slot carries chi1, computed on the five-parameter state before expansion.
          params[0] = state;
          params[1] = weightedRMSE;
          params[2] = iterNumber;
          params[3] = image;

          return params;
     }


     /**
      * RMS residual for the five-slot axis-aligned state; the same value chiSquareFull gives for
      * that state with rotation 0.
      */
     private static double rmsErrorElliptic( double[][] image, double[][] state ) {

          int rows = image.length;
          double funct = 0;
          // Compute the RMS of the residue
          double a = 1.0 / (2.0 * state[3][0]);
          double b = 1.0 / (2.0 * state[4][0]);
          for (int i = 0; i < rows; i++)  {
               double xxx = (image[i][0] - state[1][0]);
               double yyy = (image[i][1] - state[2][0]);
               double v = state[0][0] * Math.exp(-(a * xxx * xxx + b * yyy * yyy));
               double r = image[i][2] - v;
               funct += (r * r);
          }
          funct = Math.sqrt(funct / rows);
          return funct;
     }

     /**
      * Half the squared-residual sum for the five-slot state, compared against term in the fit
      * loop.
      */
     private static double halfChiSquareElliptic( double[][] image, double[][] state ) {

          int rows = image.length;
          double funct = 0;
          // Compute half the sum of square residue
          double a = 1.0 / (2.0 * state[3][0]);
          double b = 1.0 / (2.0 * state[4][0]);
          for (int i = 0; i < rows; i++)  {
               double xxx = (image[i][0] - state[1][0]);
               double yyy = (image[i][1] - state[2][0]);
               double v = state[0][0] * Math.exp(-(a * xxx * xxx + b * yyy * yyy));
               double r = image[i][2] - v;
               funct += (r * r);
          }
          return 0.5 * funct;
     }

     /**
      * Four-parameter version of the same loop: amplitude, x centre, y centre and one variance
      * shared by both axes. The fitted variance is copied into both variance slots of the six-slot
      * result, with rotation 0.
      */
     static Object[] fitCircularGaussian ( double [][] image, double [] starStats ) {

          int order = 4;
          double[][] state = new double[order][1];

          // Set up initial iterative state
          // Amp = peak flux
          double initAmp = starStats[3] - starStats[6];
          state[0][0] =   initAmp ;
          // Location (image coord x,y)
          state[1][0] = 0.01 ;
          state[2][0] = 0.01 ;
          // Rotation invariant variance value
          double initVar = ( starStats[16]/2.35482 * (starStats[16]/2.35482) +
                  starStats[17]/2.35482 * (starStats[17]/2.35482))  / 2.00;
          // The start is the mean of the two axis variances: FWHMs giving sigma 2 and 3 give
          // variances 4 and 9, so it starts at 6.5.
          state[3][0] = initVar;

          // rmsErrorCircular reads slot 3 as the shared variance.
          double chi1 = rmsErrorCircular( image, state );
          int rows = image.length;
          double eps = 0.00001;
          double MAXSTEP = 1.e-4;
          double maxFn;
          double maxStep = MAXSTEP;
          double minStep = 1.e-8;
          double chi0 = chi1;
          int maxIter = 10000;
          int iterNumber = -1;

          double[][] jacobian = new double[rows][order];
          double[][] jT = new double[order][rows];
          double[][] r = new double[rows][1];

          for (int k = 0; k < maxIter; k++ ) {

               chi0 = chi1;
               // ---------- Rotationally symmetric Gaussian ----------------------------
               double a = 1.0 / (2.0 * state[3][0]);

               // ------------ New r vector method ---------------------------
               for (int i = 0; i < rows; i++) {
                    double xxx = (image[i][0] - state[1][0]);
                    double yyy = (image[i][1] - state[2][0]);
                    // The model depends only on the squared distance from the centre, scaled by
                    // 1/(2 variance).
                    double v   = state[0][0] * Math.exp(-(a * (xxx*xxx + yyy*yyy) ) );
                    r[i][0] = (image[i][2] - v);
               }

               // ------------ Compute numerical Jacobian -----------------------
               for (int i = 0; i < rows; i++) {

                    double aaa = 1.0 / (2.0 * state[3][0]);
                    double xP = (image[i][0] - state[1][0]);
                    double yP = (image[i][1] - state[2][0]);
                    double v  =  -(aaa * (xP*xP + yP*yP));

                    // 1. Amp = peak flux
                    double delta = eps * state[0][0];
                    if ( delta == 0.0 ) delta = eps * initAmp;  // delta set minimal
                    double expPlus0  = (state[0][0] + delta) * Math.exp(v);
                    double expMinus0 = (state[0][0] - delta) * Math.exp(v);

                    jacobian[i][0] = (expPlus0 - expMinus0) / (2 * delta);
                    jT[0][i] = jacobian[i][0];

                    // 2. X location
                    delta = eps * state[1][0];
                    if ( delta == 0.0 ) delta = eps * 0.01;  // delta set minimal
                    double xPlus = (image[i][0] - (state[1][0] + delta));
                    double vPlus = -(aaa * (xPlus * xPlus + yP * yP));
                    double expPlus1 = state[0][0] * Math.exp(vPlus);

                    double xMinus = (image[i][0] - (state[1][0] - delta));
                    double vMinus = -(aaa * (xMinus * xMinus + yP * yP));
                    double expMinus1 = state[0][0] * Math.exp(vMinus);

                    jacobian[i][1] = (expPlus1 - expMinus1) / (2 * delta);
                    jT[1][i] = jacobian[i][1];

                    // 3. Y location
                    delta = eps * state[2][0];
                    if ( delta == 0.0 ) delta = eps * 0.01;  // delta set minimal
                    double yPlus = (image[i][0] - state[1][0]);
                    double yyPlus = (image[i][1] - (state[2][0] + delta));
                    double vyPlus = -(aaa * ( yPlus * yPlus + yyPlus * yyPlus) );
                    double expPlus2 = state[0][0] * Math.exp(vyPlus);

                    double yMinus = (image[i][0] - state[1][0]);
                    double yyMinus = (image[i][1] - (state[2][0] - delta));
                    double vyMinus = -(aaa * ( yMinus * yMinus + yyMinus * yyMinus) );
                    double expMinus2 = state[0][0] * Math.exp(vyMinus);

                    jacobian[i][2] = (expPlus2 - expMinus2) / (2 * delta);
                    jT[2][i] = jacobian[i][2];

                    // 4. Sigma
                    delta = eps * state[3][0];
                    if ( delta == 0.0 ) delta = eps * initVar;  // delta set minimal
                    // rxy2 is the unshifted squared distance; only the variance in the denominator
                    // is shifted.
                    double rxy2 = (yP * yP + xP * xP);
                    double expPlus3  = state[0][0] * Math.exp(-(1.0 / (2.0 * (state[3][0] + delta)) * rxy2) );
                    double expMinus3 = state[0][0] * Math.exp(  -(1.0 / (2.0 * (state[3][0] - delta)) * rxy2) );
                    jacobian[i][3] = (expPlus3 - expMinus3) / (2 * delta);
                    jT[3][i] = jacobian[i][3];
               }

               // ---------- Optimize step size --------------------------------
               // Compute g and h matrices
               double[][] g = multiply(jT,r);
               double[][] TT = MatrixOperations.transpose(g);
               double[][] gg = multiply(TT,g);
               // Now compute h
               double[][] A = multiplyTransposed(jacobian,jT);
               // As in the other fits, A = J^T J (here 4 x 4) and B = g^T A g set the length of
               // the steepest-descent step h.
               double[][] B = multiply(TT,multiply(A,g));
               TT = null;
               double[][] h = new double[state.length][1];
               for (int i = 0; i < state.length; i++) {
                    h[i][0] = -(gg[0][0] / B[0][0]) * g[i][0];
               }
               B = null;
               gg = null;

               maxFn = GeometryUtils.sumSquaredXNorm(h);
               // Sometimes this matrix can't be inverted
               boolean dogLeg = true;
               double[][] inv = MatrixOperations.inverse(A);
               // If the 4 x 4 matrix does not invert, only h, scaled to the trust limit when
               // needed, is tried.
               if (inv == null) dogLeg = false;

               double alpha;
               double[][] y = new double[state.length][1];
               if ( dogLeg ) {
                    // Gauss-Newton direction
                    double[][] JT = multiply(inv, g);
                    // Now compute Powell dog-leg step y
                    for (int i = 0; i < state.length; i++) {
                         JT[i][0] = -JT[i][0];
                    }
                    if ( maxFn >= maxStep ) {
                         alpha = (maxStep / maxFn );
                         for (int i = 0; i < state.length; i++) {
                              y[i][0] = alpha * h[i][0];
                         }
                    } else {
                         double[][] d = new double[state.length][1];
                         for (int i = 0; i < state.length; i++) {
                              d[i][0] = JT[i][0] - h[i][0];
                         }
                         alpha = (maxStep - maxFn) / GeometryUtils.sumSquaredXNorm(d);
                         alpha = alpha + 1.0;
                         // The cap at 2 gives the full Gauss-Newton step h + d.
                         if ( alpha > 2.0 ) alpha = 2.0;
                         JT = null;
                         for (int l = 0; l < state.length; l++) {
                              y[l][0] = h[l][0] + (alpha - 1.0) * d[l][0];
                         }
                         d = null;
                    }
                    inv = null;
                    h = null;
               } else  {
                    if ( maxFn >= maxStep ) {
                         alpha = (maxStep / maxFn );
                         for (int ll = 0; ll < state.length; ll++) {
                              y[ll][0] = alpha * h[ll][0];
                         }
                    } else  {
                         alpha = 1;
                         for (int m = 0; m < state.length; m++) {
                              y[m][0] = alpha * h[m][0];
                         }
                    }
                    h = null;
               }
               // -----  Test the Y step impact
               double[][] st = MatrixOperations.transpose(y);
               double[][] C = multiply(st , g);
               double[][] D = multiply(st , multiply(A, y));
               double term = -C[0][0] - 0.5 * D[0][0];
               g = null;
               st = null;
               A = null;
               C = null;
               D = null;

               double[][] testP   = new double[state.length][state[0].length];
               for (int i = 0; i < y.length; i++) {
                    testP[i][0] = state[i][0] - y[i][0];
               }
               double valTest      = halfChiSquareCircular( image, testP);
               double valOrig      = halfChiSquareCircular( image, state);
               double valueRatio   = (valOrig - valTest) / term;
               // Accepts a real drop of more than a quarter of the predicted drop, measured with
               // halfChiSquareCircular.
               if (valueRatio > 0.25 & valOrig - valTest > 0) {
                    // Step is successful
                    chi1 = rmsErrorCircular( image, testP);
                    if (valueRatio > 0.75) {
                         maxStep = maxStep + maxStep;
                    }
                    state  = testP;
                    testP = null;
                    y = null;
                    double relFunctDiff = Math.abs( (chi1-chi0) / chi1 );
                    if ( relFunctDiff < eps) {
                         iterNumber = k;
                         break;
                    }
               } else {
                    // Step is unsuccessful
                    testP = null;
                    y = null;
                    maxStep = maxStep / 2;
                    if (maxStep < minStep) {
                         iterNumber = k;
                         break;
                    }
               }
               // Same pass limit as the other fits.
               if ( k > 250 ) {
                    return null;
               }
          }

          jacobian = null;
          r = null;
          jT = null;
          //----- Re-assign array so x=y in elliptical
          double[][] tmpState = new double[6][1];
          tmpState[0][0] = state[0][0];  // peak flux
          tmpState[1][0] = state[1][0];  // x center
          tmpState[2][0] = state[2][0];  // y center
          tmpState[3][0] = 0.0;          // rotation
          tmpState[4][0] = state[3][0];  // x width
          // Both slots receive the fitted variance, the same quantity slots 4 and 5 hold in
          // fitFullGaussian.
          tmpState[5][0] = state[3][0];  // y width
          state = null;
          state = tmpState;

          // chi1 holds the RMS error of the final state
          double weightedRMSE =  chi1;
          // Pack results
          Object[] params = new Object[4];
          params[0] = state;
          params[1] = weightedRMSE;
          params[2] = iterNumber;
          params[3] = image;
          return params;
     }

     /**
      * RMS residual for the four-slot circular state.
      */
     private static double rmsErrorCircular( double[][] image, double[][] state ) {
          int rows = image.length;
          double funct = 0;
          // Compute the RMS of the residue
          double a = 1.0 / (2.0 * state[3][0]);
          for (int i = 0; i < rows; i++)  {
               double xxx = (image[i][0] - state[1][0]);
               double yyy = (image[i][1] - state[2][0]);
               double v = state[0][0] * Math.exp(-(a * (xxx * xxx + yyy * yyy) ));
               double r = image[i][2] - v;
               funct += (r * r);
          }
          funct = Math.sqrt(funct / rows);

          return funct;
     }

     /**
      * Half the squared-residual sum for the four-slot state, the objective the circular fit
      * reduces.
      */
     private static double halfChiSquareCircular( double[][] image, double[][] state ) {
          int rows = image.length;
          double funct = 0;
          // Compute half the sum of square residue
          double a = 1.0 / (2.0 * state[3][0]);
          for (int i = 0; i < rows; i++)  {
               double xxx = (image[i][0] - state[1][0]);
               double yyy = (image[i][1] - state[2][0]);
               double v = state[0][0] * Math.exp(-(a * (xxx * xxx + yyy * yyy) ));
               double r = image[i][2] - v;
               funct += (r * r);
          }

          return 0.5 * funct;
     }

     /**
      * Matrix product A times B: A is rows x tops, B needs at least tops rows, and the result is
      * rows x B[0].length, starting from Java's zero-filled array. Example: a 6 x n jT times an n
      * x 1 residual gives a 6 x 1 column.
      */
     private static double[][] multiply (double[][] A, double[][] B )
     {
          // row , column
          int rows = A.length;
          int columns = B[0].length;
          int tops = A[0].length;
          double[][] ans = new double [rows][columns];
          // The shared index runs outermost, so each pass adds one term to every entry; the final
          // sums equal those of the usual row, column, shared order.
          for (int top = 0; top  < tops; top++)  {
               for (int row = 0; row < rows; row++)
               {
                    for (int col = 0; col < columns; col++)
                    {
                         ans[row][col] = ans[row][col] + A[row][top] * B[top][col];
                    }
               }
          }

          return ans;
     }

     /**
      * Argument order is reversed: multiplyTransposed(jacobian, jT) returns jT times jacobian, the
      * square J^T J matrix, not a rows x rows product.
      */
     private static double[][] multiplyTransposed ( double[][] A, double[][] B)
     {
          // Returns B * A
          return multiply(B,A);
     }

}
