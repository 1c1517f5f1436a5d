/*
 * Builds a registration hypothesis for one frame on a SwingWorker thread, working on matched star
 * pairs stored as double[] whose first two values come from targetPoints and next two from
 * sourcePoints. Phase one removes outliers with RANSAC, fits a homography and, when distortion is
 * enabled, chooses between no undistortion model and model one. Phase two repeats one step:
 * project still-unmatched target stars through the current homography, look up nearby source stars
 * in a KdTree with a growing radius, map the hits back to raw coordinates through matchCandidates,
 * add them and rerun RANSAC. A step that gains pairs is kept; one that does not restores the
 * previous state, then upgrades the model, widens the RANSAC margin or stops. Every fit and RANSAC
 * run is a separate worker submitted to an AstroPixelProcessor executor and polled until done, and
 * a failed step cancels this worker so the method returns null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose background result is the Object[] from computeHypothesis: the pair list,
 * the undistortion model name and the polynomial arrays, or null when the run is cancelled or
 * interrupted. Fields hold the inputs, the evolving state of the expansion loop, and scratch
 * arrays that each step fills and then sets back to null.
 */
public class RegistrationHypothesisWorker
          extends SwingWorker {

  /**
   * Source stars, one row per star with x in column 1 and y in column 2 (column 0 is never read
   * here); they are indexed in the KdTree each iteration and copied into featureMatrix, and they
   * form the right-hand side of each pair.
   */
  private double[][] sourcePoints;
  /**
   * Target stars with the same column layout; any row whose raw x, y is not the left point of a
   * current pair is projected through the hypothesis to look for a new partner among the source
   * stars.
   */
  private double[][] targetPoints;
  private int imageWidth;   // width of image for frame we are trying to assign hypotheses to
  private int imageHeight;   // height of image for frame we are trying to assign hypotheses to
  private int refWidth;   // width of reference image
  private int refHeight;   // height of reference image
  /**
   * Comparator for candidateSet; as the ordering of a TreeSet it also decides which candidates
   * collapse into one, because an entry it reports equal to one already present is not added.
   */
  Comparator pairComparator;   // orders the candidate pairs
  /**
   * Current model name, set only from string literals in this class: by the phase-one choice, by
   * the fallbacks when a fit returns the 99999 marker, and by the upgrade ladder at the end of
   * each failed step.
   */
  private String undistortionModel = "noUndistortionModel";
  /**
   * Current pair list. Phase one replaces the constructor's list with a RANSAC output, each
   * expansion step appends candidates to it and replaces it with the next RANSAC output, and a
   * step that gains nothing replaces it with a copy of the snapshot taken at the top of that step.
   */
  private ArrayList matchedPairs;   // matched stars from frame we are expanding hypothesis for
  private boolean distortionEnabled;
  private boolean sameCameraAssumed;
  /**
   * Upper search radius, recomputed every iteration as twelve times minMargin; passing it ends the
   * radius search even when the candidate quota is not reached.
   */
  private double maxMargin;
  private String cameraId;
  private String referenceCameraId;
  /**
   * RMS of the last accepted fit. The value -1 means none yet, and because previousRMS is read
   * from it, the first loop iteration computes and logs an initial RMS; a failed step writes
   * previousRMS back into it.
   */
  private double rmsError = -1;
  /**
   * Scratch x, y arrays for the left (target) and right (source) sides of the pairs being fitted;
   * rebuilt before each fit and set to null once the fit or RMS step has used them.
   */
  double[][] leftPoints;
  double[][] rightPoints;
  /**
   * Distortion-corrected copies of point sets written by DistortionTransform.transformPoints; each
   * is nulled as soon as the step that needs it ends, so no step may expect a value left by an
   * earlier one.
   */
  double[][] transformedLeft = null;
  double[][] transformedRight = null;
  double[] scratchPair = null;
  double[] scratchPoint = null;
  double[] spareVector = null;
  /**
   * Single reusable output buffer for Homography.applyHomographyToPoint; every unmatched target is
   * projected into it in turn, so its content is only valid until the next projection.
   */
  double[] projectedPoint = new double[2];
  /**
   * Candidates collected at one radius; recreated for every radius step so hits from a smaller
   * radius never mix with a larger one.
   */
  TreeSet candidateSet = null;
  /**
   * Result of the last tree lookup: row 0 holds the found point's coordinates, copied into
   * candidate slots 2 and 3, and the first value of row 1 is copied into slot 4.
   */
  double[][] candidateMatch = null;
  /**
   * Tree of source star positions in the current model's corrected space; a new one is created at
   * the top of every iteration and built before the radius search queries it.
   */
  KdTree pointTree = null;
  double[][] spareMatrix = null;
  ArrayList spareList = null;
  TreeSet spareSet = null;
  private String frameName;

  /**
   * Only stores references; nothing is computed until the worker is executed. frameName appears
   * only in console messages, and cameraId and referenceCameraId are only compared to decide
   * whether the scale test for a same-camera assumption runs.
   */
  protected RegistrationHypothesisWorker(double[][] sourcePoints, int imageWidth, int imageHeight, double[][] targetPoints, int refWidth, int refHeight, Comparator pairComparator, ArrayList matchedPairs, boolean distortionEnabled, boolean sameCameraAssumed, String cameraId, String referenceCameraId, String frameName) {
    this.sourcePoints = sourcePoints;
    this.targetPoints = targetPoints;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.refWidth = refWidth;
    this.refHeight = refHeight;
    this.pairComparator = pairComparator;
    this.matchedPairs = matchedPairs;
    this.distortionEnabled = distortionEnabled;
    this.sameCameraAssumed = sameCameraAssumed;
    this.cameraId = cameraId;
    this.referenceCameraId = referenceCameraId;
    this.frameName = frameName;
  }

  /**
   * Runs both phases and returns {pairs, model name, polynomials}, or null when cancelled or
   * interrupted. The expansion loop only ends by setting moreImprovement to false, and that
   * happens only inside the branch taken when a step adds no pairs, so a normal return always
   * carries the snapshot restored in that branch: the pairs, model name and polynomials that were
   * current at the top of the last step.
   */
  protected Object[] computeHypothesis() {
    ArrayList ransacCleanedPairs = null;
    // Overwritten at the end of every loop iteration; which values it finally holds is decided in
    // the no-gain branch.
    Object[] ret = new Object[3];
    if (isCancelled()) {
      return null;
    }
    // Each sub-worker is created, submitted to an AstroPixelProcessor executor, polled and then
    // dropped; the references are set to null after use so a later step cannot read a stale one.
    RemoveOutliersWithRANSACWorker removeOutliersWithRANSACWorker = null;
    HomographyWorker2 hWorker2 = null;
    HomographyWorker homographyWorker = null;
    DistortionFitWorker dfWorker = null;
    RadialModelOneCameraThree rm1cWorker = null;
    RadialModelOneCameraFour rm1cWorker4 = null;
    HomographyFitter tcWorker = null;
    DistortionFitWorker2 tcWorker2 = null;
    DistortionFitWorker3 tcWorker3 = null;
    WarpOptimizer tcWorker4 = null;
    WarpFitter tcWorker5 = null;

    // distortion enabled
    if (distortionEnabled) {
      ArrayList bestPairs = null;   // ransac cleaned return value
      // initial ransac - find best pair set
      removeOutliersWithRANSACWorker = new RemoveOutliersWithRANSACWorker(this, matchedPairs, distortionEnabled, null, imageWidth, imageHeight, 0.5, 1.0);
      AstroPixelProcessor.executorF.submit(removeOutliersWithRANSACWorker);
      // Poll every millisecond until the sub-worker finishes. If this thread is interrupted during
      // the sleep, the sub-worker is cancelled and null is returned at once, without cancelling
      // this worker. The same wait pattern is repeated for every sub-worker in this method.
      while (!removeOutliersWithRANSACWorker.isDone()) {
        try {
          Thread.sleep(1);   // don't peg the CPU
        } catch (InterruptedException e) {
          removeOutliersWithRANSACWorker.cancel(true);
          removeOutliersWithRANSACWorker = null;
          return null;
        }
      }
      // The wait above means get returns without blocking. Interruption, an exception inside the
      // sub-worker (reported through WorkerErrorDialog) or its cancellation all cancel this
      // worker, so the isCancelled test that follows returns null.
      try {
        bestPairs = (ArrayList) removeOutliersWithRANSACWorker.get();
      } catch (InterruptedException e) {
        this.cancel(true);
      } catch (ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("RemoveOutliersWithRANSACWorker"));
        this.cancel(true);
      } catch (CancellationException e) {
        this.cancel(true);
      }
      removeOutliersWithRANSACWorker = null;
      // A null result is turned into a cancel, so one isCancelled test covers both a failed get
      // and an empty answer.
      if (bestPairs == null) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }
      // ransacBestCount is kept for the model choice below. Fewer than five inliers cancels the
      // whole run: with 4 survivors the method returns null.
      int ransacBestCount = bestPairs.size();
      if (ransacBestCount < 5) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }

      // create left array
      leftPoints = new double[bestPairs.size()][2];
      rightPoints = new double[bestPairs.size()][2];
      for (int i = 0; i < bestPairs.size(); i++) {
        scratchPair = (double[]) bestPairs.get(i);
        leftPoints[i][0] = scratchPair[0];
        leftPoints[i][1] = scratchPair[1];
        rightPoints[i][0] = scratchPair[2];
        rightPoints[i][1] = scratchPair[3];
        scratchPair = null;
      }
      // calculate homograpy from best 
      hWorker2 = new HomographyWorker2(leftPoints, rightPoints);
      AstroPixelProcessor.executorE.submit(hWorker2);
      while (!hWorker2.isDone()) {
        try {
          Thread.sleep(1);   // don't peg the CPU
        } catch (InterruptedException e) {
          hWorker2.cancel(true);
          hWorker2 = null;
          return null;
        }
      }
      double[][] initialHypothesis = null;
      try {
        initialHypothesis = (double[][]) hWorker2.get();
      } catch (InterruptedException e) {
        this.cancel(true);
      } catch (ExecutionException e) {
        this.cancel(true);
      } catch (CancellationException e) {
        this.cancel(true);
      }
      if (initialHypothesis == null) {
        this.cancel(true);
      }
      hWorker2 = null;
      if (isCancelled()) {
        return null;
      }

      // calculate rms error
      double[][] undistortedTempTransformedLeft = new double[leftPoints.length][2];
      if (initialHypothesis == null | leftPoints == null | undistortedTempTransformedLeft == null) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }
      Homography.applyHomography(initialHypothesis, leftPoints, undistortedTempTransformedLeft);
      double yesRANSACRMS = CoordinateTransforms.rmsError(undistortedTempTransformedLeft, rightPoints);
      undistortedTempTransformedLeft = null;
      leftPoints = null;
      rightPoints = null;

      // if cameraId == referenceCameraId
      if (this.sameCameraAssumed == false && this.cameraId.equals(this.referenceCameraId)) {
        // check scale of homography is near 1 compared to reference
        double jacobianScale = CoordinateTransforms.estimateJacobianScale(initialHypothesis, refWidth, refHeight);
        // Runs only when sameCameraAssumed is off and the two camera ids are equal. A scale
        // strictly between 0.98 and 1.02, for example 1.01, turns the flag on; 1.03 or exactly
        // 1.02 leaves it off. The flag selects HomographyWorker instead of HomographyFitter and
        // changes several rungs of the upgrade ladder.
        ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " checking scale relative to reference " + AstroPixelProcessor.numberFormat.format(jacobianScale));
        if (jacobianScale > 0.98 && jacobianScale < 1.02) {
          this.sameCameraAssumed = true;
          ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " assuming same camera and optics as reference frame");
        }
      }

      // A homography judged near identity for this frame's size skips the distortion trial, leaves
      // rms at its starting value and postDistCount at zero, and leads to noUndistortionModel
      // below. Otherwise the polynomials are fitted on all original matched pairs, not only the
      // inliers.
      boolean nearIdentity = CoordinateTransforms.isNearIdentity(initialHypothesis, imageWidth, imageHeight, false);
      leftPoints = new double[matchedPairs.size()][2];
      rightPoints = new double[matchedPairs.size()][2];
      for (int i = 0; i < matchedPairs.size(); i++) {
        scratchPair = (double[]) matchedPairs.get(i);
        leftPoints[i][0] = scratchPair[0];
        leftPoints[i][1] = scratchPair[1];
        rightPoints[i][0] = scratchPair[2];
        rightPoints[i][1] = scratchPair[3];
        scratchPair = null;
      }

      // Local to this phase: the expansion loop declares its own polynomials starting at null and
      // refits them, so this phase passes on only the pair list and the model name.
      double[][] polynomials = new double[3][];
      double rms = 9999;
      int postDistCount = 0;
      // The margin for the distortion-aware RANSAC run in this phase; it is also printed in both
      // log messages.
      double ransacBestMargin = 1;
      if (nearIdentity) {
        // filled but never used afterwards
        double[][] identityPolynomials = new double[3][];
        identityPolynomials[0] = Distortion.distortionParams;
        identityPolynomials[1] = Distortion.distortionParams;
        identityPolynomials[2] = new double[1];
        identityPolynomials[2][0] = -1;
      } else {
        // The fitter depends on the camera assumption: HomographyWorker receives only the
        // reference size, HomographyFitter also this frame's size. Each result becomes
        // polynomials, whose rows 0 and 1 are later applied to left and right points.
        if (this.sameCameraAssumed) {
          homographyWorker = new HomographyWorker(leftPoints, rightPoints, refWidth, refHeight);
          AstroPixelProcessor.executorD.submit(homographyWorker);
          while (!homographyWorker.isDone()) {
            try {
              Thread.sleep(1);   // don't peg the CPU
            } catch (InterruptedException e) {
              homographyWorker.cancel(true);
              return null;
            }
          }
          try {
            polynomials = (double[][]) homographyWorker.get();
          } catch (InterruptedException e) {
            this.cancel(true);
          } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraOne"));
            this.cancel(true);
          } catch (CancellationException e) {
            this.cancel(true);
          }
          homographyWorker = null;
          if (isCancelled()) {
            return null;
          }
        } else {
          if (this.sameCameraAssumed == false) {
            tcWorker = new HomographyFitter(leftPoints, rightPoints, refWidth, refHeight, imageWidth, imageHeight);
            AstroPixelProcessor.executorD.submit(tcWorker);
            while (!tcWorker.isDone()) {
              try {
                Thread.sleep(1);   // don't peg the CPU
              } catch (InterruptedException e) {
                tcWorker.cancel(true);
                return null;
              }
            }
            try {
              polynomials = (double[][]) tcWorker.get();
            } catch (InterruptedException e) {
              this.cancel(true);
            } catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasOne"));
              this.cancel(true);
            } catch (CancellationException e) {
              this.cancel(true);
            }
            tcWorker = null;
            if (isCancelled()) {
              return null;
            }
          }
        }

        leftPoints = null;
        rightPoints = null;
        ransacCleanedPairs = null;
        // Second RANSAC run on the original pairs, now given the fitted polynomials and margin 1;
        // its survivors are the candidate pair list for model one.
        removeOutliersWithRANSACWorker = new RemoveOutliersWithRANSACWorker(this, matchedPairs, distortionEnabled, polynomials, imageWidth, imageHeight, 0.5, ransacBestMargin);
        AstroPixelProcessor.executorF.submit(removeOutliersWithRANSACWorker);
        while (!removeOutliersWithRANSACWorker.isDone()) {
          try {
            Thread.sleep(1);   // don't peg the CPU
          } catch (InterruptedException e) {
            removeOutliersWithRANSACWorker.cancel(true);
            removeOutliersWithRANSACWorker = null;
            return null;
          }
        }
        try {
          ransacCleanedPairs = (ArrayList) removeOutliersWithRANSACWorker.get();
        } catch (InterruptedException e) {
          this.cancel(true);
        } catch (ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("RemoveOutliersWithRANSACWorker"));
          this.cancel(true);
        } catch (CancellationException e) {
          this.cancel(true);
        }
        removeOutliersWithRANSACWorker = null;
        if (ransacCleanedPairs == null) {
          this.cancel(true);
        }
        if (isCancelled()) {
          return null;
        }

        // At least five cleaned pairs are required here too; fewer cancels the run.
        if (ransacCleanedPairs.size() < 5) {
          this.cancel(true);
        }
        if (isCancelled()) {
          return null;
        }
        // Count of distortion-aware inliers, compared with twice ransacBestCount in the model
        // choice.
        postDistCount = ransacCleanedPairs.size();
        // create left array
        leftPoints = new double[ransacCleanedPairs.size()][2];
        rightPoints = new double[ransacCleanedPairs.size()][2];
        for (int i = 0; i < ransacCleanedPairs.size(); i++) {
          scratchPair = (double[]) ransacCleanedPairs.get(i);
          leftPoints[i][0] = scratchPair[0];
          leftPoints[i][1] = scratchPair[1];
          rightPoints[i][0] = scratchPair[2];
          rightPoints[i][1] = scratchPair[3];
          scratchPair = null;
        }

        // Correct left points with polynomials row 0 and right points with row 1, fit a homography
        // in corrected space and measure its RMS; this rms is the corrected counterpart of
        // yesRANSACRMS.
        this.transformedLeft = new double[leftPoints.length][2];
        DistortionTransform.transformPoints(polynomials[0], leftPoints, this.transformedLeft);
        leftPoints = null;
        this.transformedRight = new double[rightPoints.length][2];
        DistortionTransform.transformPoints(polynomials[1], rightPoints, this.transformedRight);
        rightPoints = null;

        // calculate homograpy from best 
        hWorker2 = new HomographyWorker2(this.transformedLeft, this.transformedRight);
        AstroPixelProcessor.executorE.submit(hWorker2);
        while (!hWorker2.isDone()) {
          try {
            Thread.sleep(1);   // don't peg the CPU
          } catch (InterruptedException e) {
            hWorker2.cancel(true);
            hWorker2 = null;
            return null;
          }
        }
        double[][] finalPolynomial = null;
        try {
          finalPolynomial = (double[][]) hWorker2.get();
        } catch (InterruptedException e) {
          this.cancel(true);
        } catch (ExecutionException e) {
          this.cancel(true);
        } catch (CancellationException e) {
          this.cancel(true);
        }
        if (finalPolynomial == null) {
          this.cancel(true);
        }
        hWorker2 = null;
        if (isCancelled()) {
          return null;
        }
        // calculate rms error
        undistortedTempTransformedLeft = new double[this.transformedLeft.length][2];
        Homography.applyHomography(finalPolynomial, this.transformedLeft, undistortedTempTransformedLeft);
        this.transformedLeft = null;
        rms = CoordinateTransforms.rmsError(undistortedTempTransformedLeft, this.transformedRight);
        undistortedTempTransformedLeft = null;
        this.transformedRight = null;
      }

      // Model one wins only if the homography is not near identity, the uncorrected RMS is above
      // 0.4, and either the corrected RMS is no larger or the corrected RANSAC kept more than
      // twice as many pairs. Example: yesRANSACRMS 0.6, 40 plain inliers, 90 corrected inliers; 80
      // < 90, so model one is chosen even if rms is 0.7. With yesRANSACRMS 0.35 the plain model
      // always wins.
      if (!nearIdentity && ((rms <= yesRANSACRMS && yesRANSACRMS > 0.4) | (2 * ransacBestCount < postDistCount && yesRANSACRMS > 0.4))) {
        ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC performing RANSAC # " + matchedPairs.size() + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " no DDC      after RANSAC # " + ransacBestCount + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " no DDC RMS " + AstroPixelProcessor.numberFormat.format(yesRANSACRMS) + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " DDC performing RANSAC with margin " + ransacBestMargin + " # " + matchedPairs.size() + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " DDC      after RANSAC with margin " + ransacBestMargin + " # " + postDistCount + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " DDC RMS " + AstroPixelProcessor.numberFormat.format(rms) + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " choosing UndistortionModelOne");
        this.undistortionModel = "UndistortionModelOne";
        // Model one keeps the distortion-aware inliers; the other branch keeps the plain RANSAC
        // inliers, so the loop starts from whichever set matches the chosen model.
        matchedPairs = ransacCleanedPairs;
      } else {
        ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC performing RANSAC # " + matchedPairs.size() + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " no DDC      after RANSAC # " + ransacBestCount + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " no DDC RMS " + AstroPixelProcessor.numberFormat.format(yesRANSACRMS) + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " DDC performing RANSAC with margin " + ransacBestMargin + " # " + matchedPairs.size() + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " DDC      after RANSAC with margin " + ransacBestMargin + " # " + postDistCount + " pairs" + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " DDC RMS " + AstroPixelProcessor.numberFormat.format(rms) + System.lineSeparator()
                + "Best Registration Hypothesis: frame " + frameName + " choosing noUndistortionModel");
        this.undistortionModel = "noUndistortionModel";
        matchedPairs = bestPairs;
      }
    } else {
      // With distortion disabled, phase one is only RANSAC, the five-pair check, one homography
      // fit and the same-camera test; the inliers become matchedPairs and the model stays
      // noUndistortionModel.
      ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC performing RANSAC on # " + matchedPairs.size() + " pairs");
      ArrayList bestPairs = null;
      // initial ransac - find best pair set
      removeOutliersWithRANSACWorker = new RemoveOutliersWithRANSACWorker(this, matchedPairs, distortionEnabled, null, imageWidth, imageHeight, 0.5, 1.0);
      AstroPixelProcessor.executorF.submit(removeOutliersWithRANSACWorker);
      while (!removeOutliersWithRANSACWorker.isDone()) {
        try {
          Thread.sleep(1);   // don't peg the CPU
        } catch (InterruptedException e) {
          removeOutliersWithRANSACWorker.cancel(true);
          removeOutliersWithRANSACWorker = null;
          return null;
        }
      }
      try {
        bestPairs = (ArrayList) removeOutliersWithRANSACWorker.get();
      } catch (InterruptedException e) {
        this.cancel(true);
      } catch (ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("RemoveOutliersWithRANSACWorker"));
        this.cancel(true);
      } catch (CancellationException e) {
        this.cancel(true);
      }
      removeOutliersWithRANSACWorker = null;
      if (bestPairs == null) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }
      if (bestPairs.size() < 5) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }
      ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC after RANSAC # " + bestPairs.size() + " pairs");
      // create left array
      leftPoints = new double[bestPairs.size()][2];
      rightPoints = new double[bestPairs.size()][2];
      for (int i = 0; i < bestPairs.size(); i++) {
        scratchPair = (double[]) bestPairs.get(i);
        leftPoints[i][0] = scratchPair[0];
        leftPoints[i][1] = scratchPair[1];
        rightPoints[i][0] = scratchPair[2];
        rightPoints[i][1] = scratchPair[3];
        scratchPair = null;
      }
      // assign best pairs to all pairs
      matchedPairs = bestPairs;

      bestPairs = null;
      // calculate homograpy from best 
      hWorker2 = new HomographyWorker2(leftPoints, rightPoints);
      AstroPixelProcessor.executorE.submit(hWorker2);
      while (!hWorker2.isDone()) {
        try {
          Thread.sleep(1);   // don't peg the CPU
        } catch (InterruptedException e) {
          hWorker2.cancel(true);
          hWorker2 = null;
          return null;
        }
      }
      double[][] initialHypothesis = null;
      try {
        initialHypothesis = (double[][]) hWorker2.get();
      } catch (InterruptedException e) {
        this.cancel(true);
      } catch (ExecutionException e) {
        this.cancel(true);
      } catch (CancellationException e) {
        this.cancel(true);
      }
      if (initialHypothesis == null) {
        this.cancel(true);
      }
      hWorker2 = null;
      if (isCancelled()) {
        return null;
      }
      leftPoints = null;
      rightPoints = null;
      // if cameraId == referenceCameraId
      if (this.sameCameraAssumed == false && this.cameraId.equals(this.referenceCameraId)) {
        // check scale of homography is near 1 compared to reference
        double jacobianScale = CoordinateTransforms.estimateJacobianScale(initialHypothesis, refWidth, refHeight);
        // Same scale window as in the distortion path, strictly between 0.98 and 1.02, here
        // without printing the measured scale.
        if (jacobianScale > 0.98 && jacobianScale < 1.02) {
          this.sameCameraAssumed = true;
          ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " assuming same camera and optics as reference frame");
        }
      }
    }

    // iteratively improve the hypothesis
    ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " start actual hypothesis expansion ");
    // State carried across loop iterations. The switchToModel flags record that a fit fell back to
    // a lower model, so the ladder widens the margin instead of retrying the model that just
    // failed; marginIncrements counts widenings and selects RANSACMargin.
    boolean moreImprovement = true;
    String previousUndistortionModel;
    double previousRMS = -1;
    boolean switchToModelTwo = false;
    boolean switchToModelThree = false;
    boolean switchToModelFour = false;
    boolean switchToModelFive = false;
    double[][] polynomials = null;
    // Allocated once and overwritten each iteration. Each row holds raw x, y in columns 0 and 1
    // and corrected x, y in columns 2 and 3 (equal to the raw ones with no model); these two
    // matrices translate between the corrected space where candidates are found and the raw space
    // where pairs are stored.
    double[][] featureMatrix = new double[sourcePoints.length][4];
    double[][] targetMatrix = new double[targetPoints.length][4];
    int marginIncrements = 0;
    double[] pt = new double[2];
    double RANSACMargin;
    ArrayList unmatchedTargets;
    double[][] tempTransformedLeft = null;
    while (moreImprovement) {

      // save old state
      ArrayList oldPairs = new ArrayList();
      for (int i = 0; i < matchedPairs.size(); i++) {
        scratchPair = (double[]) matchedPairs.get(i);
        oldPairs.add(scratchPair);
        scratchPair = null;
      }
      // Copy of the previous iteration's polynomials, which are null on the first iteration and
      // whenever the model is noUndistortionModel.
      double[][] oldPolynomials = MatrixOperations.copy(polynomials);
      previousUndistortionModel = this.undistortionModel;
      // previousRMS starts each step as the last accepted RMS; on the first pass that is -1, which
      // triggers the initial RMS computation in the fitting branches.
      previousRMS = this.rmsError;

      if (isCancelled()) {
        return null;
      }
      leftPoints = new double[matchedPairs.size()][2];
      rightPoints = new double[matchedPairs.size()][2];
      for (int i = 0; i < matchedPairs.size(); i++) {
        scratchPair = (double[]) matchedPairs.get(i);
        leftPoints[i][0] = scratchPair[0];
        leftPoints[i][1] = scratchPair[1];
        rightPoints[i][0] = scratchPair[2];
        rightPoints[i][1] = scratchPair[3];
        scratchPair = null;
      }

      // New tree every iteration; the branch below that runs last builds it from the current
      // source positions before the radius search uses it.
      pointTree = new KdTree();
      if (isCancelled()) {
        return null;
      }
      // Refit the distortion polynomials on the current pairs. The fitter is chosen by
      // sameCameraAssumed and undistortionModel; with noUndistortionModel no fitter runs and
      // polynomials stays null, which is also what RANSAC and ret then receive.
      polynomials = null;
      double[][] calculatedHypothesis = null;
      if (distortionEnabled) { // distortion enabled
        if (this.sameCameraAssumed) { // same camera
          if (this.undistortionModel != "noUndistortionModel") {
            if (this.undistortionModel == "UndistortionModelOne") {
              homographyWorker = new HomographyWorker(leftPoints, rightPoints, refWidth, refHeight);
              AstroPixelProcessor.executorD.submit(homographyWorker);
              while (!homographyWorker.isDone()) {
                try {
                  Thread.sleep(1);   // don't peg the CPU
                } catch (InterruptedException e) {
                  homographyWorker.cancel(true);
                  return null;
                }
              }
              try {
                polynomials = (double[][]) homographyWorker.get();
              } catch (InterruptedException e) {
                this.cancel(true);
              } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraOne"));
                this.cancel(true);
              } catch (CancellationException e) {
                this.cancel(true);
              }
              homographyWorker = null;
              if (isCancelled()) {
                return null;
              }
            } else if (this.undistortionModel == "UndistortionModelTwo") {
              dfWorker = new DistortionFitWorker(leftPoints, rightPoints, refWidth, refHeight);
              AstroPixelProcessor.executorD.submit(dfWorker);
              while (!dfWorker.isDone()) {
                try {
                  Thread.sleep(1);   // don't peg the CPU
                } catch (InterruptedException e) {
                  dfWorker.cancel(true);
                  return null;
                }
              }
              try {
                polynomials = (double[][]) dfWorker.get();
              } catch (InterruptedException e) {
                this.cancel(true);
              } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraTwo"));
                this.cancel(true);
              } catch (CancellationException e) {
                this.cancel(true);
              }
              dfWorker = null;
              if (isCancelled()) {
                return null;
              }
            } else if (this.undistortionModel == "UndistortionModelThree") {
              rm1cWorker = new RadialModelOneCameraThree(leftPoints, rightPoints, refWidth, refHeight);
              AstroPixelProcessor.executorD.submit(rm1cWorker);
              while (!rm1cWorker.isDone()) {
                try {
                  Thread.sleep(1);   // don't peg the CPU
                } catch (InterruptedException e) {
                  rm1cWorker.cancel(true);
                  return null;
                }
              }
              try {
                polynomials = (double[][]) rm1cWorker.get();
              } catch (InterruptedException e) {
                this.cancel(true);
              } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraThree"));
                this.cancel(true);
              } catch (CancellationException e) {
                this.cancel(true);
              }
              rm1cWorker = null;
              if (isCancelled()) {
                return null;
              }
              // A fit whose polynomials[2][0] equals 99999 is discarded: the model drops to two,
              // switchToModelTwo is set and the loop restarts from its top with the pairs
              // unchanged. When model two later adds no pairs, that flag makes the ladder widen
              // the RANSAC margin instead of moving to model three again.
              if (polynomials[2][0] == 99999) { // fall back to model two
                this.undistortionModel = "UndistortionModelTwo";
                switchToModelTwo = true;
                continue;
              }
            } else if (this.undistortionModel == "UndistortionModelFour") {
              rm1cWorker4 = new RadialModelOneCameraFour(leftPoints, rightPoints, refWidth, refHeight);
              AstroPixelProcessor.executorD.submit(rm1cWorker4);
              while (!rm1cWorker4.isDone()) {
                try {
                  Thread.sleep(1);   // don't peg the CPU
                } catch (InterruptedException e) {
                  rm1cWorker4.cancel(true);
                  return null;
                }
              }
              try {
                polynomials = (double[][]) rm1cWorker4.get();
              } catch (InterruptedException e) {
                this.cancel(true);
              } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraFour"));
                this.cancel(true);
              } catch (CancellationException e) {
                this.cancel(true);
              }
              rm1cWorker4 = null;
              if (isCancelled()) {
                return null;
              }
              // Same fallback one rung higher: the model drops from four to three and
              // switchToModelThree is set, so a later no-gain step with model three widens the
              // margin rather than retrying four.
              if (polynomials[2][0] == 99999) { // fall back to model 3
                this.undistortionModel = "UndistortionModelThree";
                switchToModelThree = true;
                continue;
              }
            }
          }
        } else if (this.undistortionModel != "noUndistortionModel") { // different camera
          // Different cameras use their own fitter for each model, all given both the reference
          // and this frame's sizes; only models four and five have a fallback on the 99999 marker.
          if (this.undistortionModel == "UndistortionModelOne") {
            tcWorker = new HomographyFitter(leftPoints, rightPoints, refWidth, refHeight, imageWidth, imageHeight);
            AstroPixelProcessor.executorD.submit(tcWorker);
            while (!tcWorker.isDone()) {
              try {
                Thread.sleep(1);   // don't peg the CPU
              } catch (InterruptedException e) {
                tcWorker.cancel(true);
                return null;
              }
            }
            try {
              polynomials = (double[][]) tcWorker.get();
            } catch (InterruptedException e) {
              this.cancel(true);
            } catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasOne"));
              this.cancel(true);
            } catch (CancellationException e) {
              this.cancel(true);
            }
            tcWorker = null;
            if (isCancelled()) {
              return null;
            }
          } else if (this.undistortionModel == "UndistortionModelTwo") {
            tcWorker2 = new DistortionFitWorker2(leftPoints, rightPoints, refWidth, refHeight, imageWidth, imageHeight);
            AstroPixelProcessor.executorD.submit(tcWorker2);
            while (!tcWorker2.isDone()) {
              try {
                Thread.sleep(1);   // don't peg the CPU
              } catch (InterruptedException e) {
                tcWorker2.cancel(true);
                return null;
              }
            }
            try {
              polynomials = (double[][]) tcWorker2.get();
            } catch (InterruptedException e) {
              this.cancel(true);
            } catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasTwo"));
              this.cancel(true);
            } catch (CancellationException e) {
              this.cancel(true);
            }
            tcWorker2 = null;
            if (isCancelled()) {
              return null;
            }
          } else if (this.undistortionModel == "UndistortionModelThree") {
            tcWorker3 = new DistortionFitWorker3(leftPoints, rightPoints, refWidth, refHeight, imageWidth, imageHeight);
            AstroPixelProcessor.executorD.submit(tcWorker3);
            while (!tcWorker3.isDone()) {
              try {
                Thread.sleep(1);   // don't peg the CPU
              } catch (InterruptedException e) {
                tcWorker3.cancel(true);
                return null;
              }
            }
            try {
              polynomials = (double[][]) tcWorker3.get();
            } catch (InterruptedException e) {
              this.cancel(true);
            } catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasThree"));
              this.cancel(true);
            } catch (CancellationException e) {
              this.cancel(true);
            }
            tcWorker3 = null;
            if (isCancelled()) {
              return null;
            }
          } else if (this.undistortionModel == "UndistortionModelFour") {
            tcWorker4 = new WarpOptimizer(leftPoints, rightPoints, refWidth, refHeight, imageWidth, imageHeight);
            AstroPixelProcessor.executorD.submit(tcWorker4);
            while (!tcWorker4.isDone()) {
              try {
                Thread.sleep(1);   // don't peg the CPU
              } catch (InterruptedException e) {
                tcWorker4.cancel(true);
                return null;
              }
            }
            try {
              polynomials = (double[][]) tcWorker4.get();
            } catch (InterruptedException e) {
              this.cancel(true);
            } catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasFour"));
              this.cancel(true);
            } catch (CancellationException e) {
              this.cancel(true);
            }
            tcWorker4 = null;
            if (isCancelled()) {
              return null;
            }
            // A marker from the model-four fit drops the model to three and sets
            // switchToModelFour; for different cameras, the model-three rung of the ladder reads
            // that flag and widens the margin instead of moving to four again.
            if (polynomials[2][0] == 99999) {
              this.undistortionModel = "UndistortionModelThree";
              switchToModelFour = true;
              continue;
            }
          } else if (this.undistortionModel == "UndistortionModelFive") {
            tcWorker5 = new WarpFitter(leftPoints, rightPoints, refWidth, refHeight, imageWidth, imageHeight);
            AstroPixelProcessor.executorD.submit(tcWorker5);
            while (!tcWorker5.isDone()) {
              try {
                Thread.sleep(1);   // don't peg the CPU
              } catch (InterruptedException e) {
                tcWorker5.cancel(true);
                return null;
              }
            }
            try {
              polynomials = (double[][]) tcWorker5.get();
            } catch (InterruptedException e) {
              this.cancel(true);
            } catch (ExecutionException e) {
              WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasFive"));
              this.cancel(true);
            } catch (CancellationException e) {
              this.cancel(true);
            }
            tcWorker5 = null;
            if (isCancelled()) {
              return null;
            }
            // A marker from the model-five fit drops to model four and sets switchToModelFive,
            // which makes the model-four rung widen the margin rather than retry five.
            if (polynomials[2][0] == 99999) {
              this.undistortionModel = "UndistortionModelFour";
              switchToModelFive = true;
              continue;
            }
          }
        }
        if (isCancelled()) {
          return null;
        }
        // With a model: source stars are corrected by polynomials row 1 and target stars by row 0,
        // the same rows used for right and left pair points, so every position compared later lies
        // in one corrected space. Then the current pairs are corrected likewise and a homography
        // is fitted between them.
        if (this.undistortionModel != "noUndistortionModel") {
          this.transformedLeft = new double[sourcePoints.length][2];
          for (int i = 0; i < sourcePoints.length; i++) {
            this.transformedLeft[i][0] = sourcePoints[i][1];
            this.transformedLeft[i][1] = sourcePoints[i][2];
          }
          this.transformedRight = new double[this.transformedLeft.length][2];
          DistortionTransform.transformPoints(polynomials[1], this.transformedLeft, this.transformedRight);
          this.transformedLeft = null;
          for (int i = 0; i < sourcePoints.length; i++) {
            featureMatrix[i][0] = sourcePoints[i][1];
            featureMatrix[i][1] = sourcePoints[i][2];
            featureMatrix[i][2] = this.transformedRight[i][0];
            featureMatrix[i][3] = this.transformedRight[i][1];
          }
          // The tree is built from the same corrected array whose values fill featureMatrix
          // columns 2 and 3, so a point found in the tree can be looked up again in featureMatrix.
          pointTree.build(this.transformedRight, 2);

          this.transformedRight = null;

          this.transformedLeft = new double[targetPoints.length][2];
          for (int i = 0; i < targetPoints.length; i++) {
            this.transformedLeft[i][0] = this.targetPoints[i][1];
            this.transformedLeft[i][1] = this.targetPoints[i][2];
          }
          this.transformedRight = new double[this.transformedLeft.length][2];
          DistortionTransform.transformPoints(polynomials[0], this.transformedLeft, this.transformedRight);
          this.transformedLeft = null;
          for (int i = 0; i < targetPoints.length; i++) {
            targetMatrix[i][0] = this.targetPoints[i][1];
            targetMatrix[i][1] = this.targetPoints[i][2];
            targetMatrix[i][2] = this.transformedRight[i][0];
            targetMatrix[i][3] = this.transformedRight[i][1];
          }
          this.transformedRight = null;
          // leftPoints and rightPoints are kept here because the unmatched-target search below
          // still compares raw target positions with leftPoints.
          this.transformedLeft = new double[leftPoints.length][2];
          DistortionTransform.transformPoints(polynomials[0], leftPoints, this.transformedLeft);
          this.transformedRight = new double[leftPoints.length][2];
          DistortionTransform.transformPoints(polynomials[1], rightPoints, this.transformedRight);
          hWorker2 = new HomographyWorker2(this.transformedLeft, this.transformedRight);
          AstroPixelProcessor.executorE.submit(hWorker2);
          while (!hWorker2.isDone()) {
            try {
              Thread.sleep(1);   // don't peg the CPU
            } catch (InterruptedException e) {
              hWorker2.cancel(true);
              hWorker2 = null;
              return null;
            }
          }
          try {
            calculatedHypothesis = (double[][]) hWorker2.get();
          } catch (InterruptedException e) {
            this.cancel(true);
          } catch (ExecutionException e) {
            this.cancel(true);
          } catch (CancellationException e) {
            this.cancel(true);
          }

          // Only on the first pass: the homography's RMS on the corrected pairs becomes
          // previousRMS and is printed; later passes keep the RMS carried over from rmsError.
          if (previousRMS == -1) {
            tempTransformedLeft = new double[this.transformedLeft.length][2];
            Homography.applyHomography(calculatedHypothesis, this.transformedLeft, tempTransformedLeft);
            previousRMS = CoordinateTransforms.rmsError(tempTransformedLeft, this.transformedRight);
            tempTransformedLeft = null;
            ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " initial RMS " + AstroPixelProcessor.preciseNumberFormat.format(previousRMS) + " on " + leftPoints.length + " star pairs");
          }
          this.transformedLeft = null;
          this.transformedRight = null;
        } else {
          // A model name of noUndistortionModel with distortion enabled uses raw positions on both
          // sides, exactly like the branch for disabled distortion, so columns 2 and 3 copy
          // columns 0 and 1.
          this.transformedRight = new double[sourcePoints.length][2];
          for (int i = 0; i < sourcePoints.length; i++) {
            featureMatrix[i][0] = sourcePoints[i][1];
            featureMatrix[i][1] = sourcePoints[i][2];
            featureMatrix[i][2] = sourcePoints[i][1];
            featureMatrix[i][3] = sourcePoints[i][2];
            this.transformedRight[i][0] = sourcePoints[i][1];
            this.transformedRight[i][1] = sourcePoints[i][2];
          }

          pointTree.build(this.transformedRight, 2);

          this.transformedRight = null;
          for (int i = 0; i < targetPoints.length; i++) {
            targetMatrix[i][0] = targetPoints[i][1];
            targetMatrix[i][1] = targetPoints[i][2];
            targetMatrix[i][2] = targetPoints[i][1];
            targetMatrix[i][3] = targetPoints[i][2];
          }
          // calc  the current fit and rms error
          hWorker2 = new HomographyWorker2(leftPoints, rightPoints);
          AstroPixelProcessor.executorE.submit(hWorker2);
          while (!hWorker2.isDone()) {
            try {
              Thread.sleep(1);   // don't peg the CPU
            } catch (InterruptedException e) {
              hWorker2.cancel(true);
              hWorker2 = null;
              return null;
            }
          }
          try {
            calculatedHypothesis = (double[][]) hWorker2.get();
          } catch (InterruptedException e) {
            this.cancel(true);
          } catch (ExecutionException e) {
            this.cancel(true);
          } catch (CancellationException e) {
            this.cancel(true);
          }

          if (previousRMS == -1) {
            tempTransformedLeft = new double[leftPoints.length][2];
            Homography.applyHomography(calculatedHypothesis, leftPoints, tempTransformedLeft);
            previousRMS = CoordinateTransforms.rmsError(tempTransformedLeft, rightPoints);
            tempTransformedLeft = null;
            ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " initial RMS " + AstroPixelProcessor.preciseNumberFormat.format(previousRMS) + " on " + leftPoints.length + " star pairs");
          }
        }
      } else { // distortion not enabled
        // Without distortion, the tree and both matrices use raw positions, and the hypothesis is
        // a plain homography fitted on the current pairs.
        this.transformedRight = new double[sourcePoints.length][2];
        for (int i = 0; i < sourcePoints.length; i++) {
          featureMatrix[i][0] = sourcePoints[i][1];
          featureMatrix[i][1] = sourcePoints[i][2];
          featureMatrix[i][2] = sourcePoints[i][1];
          featureMatrix[i][3] = sourcePoints[i][2];
          this.transformedRight[i][0] = sourcePoints[i][1];
          this.transformedRight[i][1] = sourcePoints[i][2];
        }
        pointTree.build(this.transformedRight, 2);

        this.transformedRight = null;
        for (int i = 0; i < targetPoints.length; i++) {
          targetMatrix[i][0] = targetPoints[i][1];
          targetMatrix[i][1] = targetPoints[i][2];
          targetMatrix[i][2] = targetPoints[i][1];
          targetMatrix[i][3] = targetPoints[i][2];
        }

        // calc  the current fit and rms error
        hWorker2 = new HomographyWorker2(leftPoints, rightPoints);
        AstroPixelProcessor.executorE.submit(hWorker2);

        while (!hWorker2.isDone()) {
          try {
            Thread.sleep(1);   // don't peg the CPU
          } catch (InterruptedException e) {
            hWorker2.cancel(true);
            hWorker2 = null;
            return null;
          }
        }
        try {
          calculatedHypothesis = (double[][]) hWorker2.get();
        } catch (InterruptedException e) {
          this.cancel(true);
        } catch (ExecutionException e) {
          this.cancel(true);
        } catch (CancellationException e) {
          this.cancel(true);
        }

        if (previousRMS == -1) {
          tempTransformedLeft = new double[leftPoints.length][2];
          Homography.applyHomography(calculatedHypothesis, leftPoints, tempTransformedLeft);
          previousRMS = CoordinateTransforms.rmsError(tempTransformedLeft, rightPoints);
          tempTransformedLeft = null;
          ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " initial RMS " + AstroPixelProcessor.preciseNumberFormat.format(previousRMS) + " on " + leftPoints.length + " star pairs");
        }
      }
      // Any path that left calculatedHypothesis null ends the run here, before it is used to
      // project points.
      if (calculatedHypothesis == null) {
        this.cancel(true);
      }
      hWorker2 = null;
      if (isCancelled()) {
        return null;
      }

      // mark input features which do not match a register feature pairing for later project
      if (isCancelled()) {
        return null;
      }
      // A target star counts as matched only when its raw x, y equals some current left point
      // exactly, so only bit-identical coordinates match. Each unmatched star keeps its corrected
      // position from targetMatrix columns 2 and 3, the space the hypothesis maps from.
      unmatchedTargets = new ArrayList();
      for (int i = 0; i < this.targetPoints.length; i++) {
        boolean matched = false;
        for (int j = 0; j < leftPoints.length; j++) {
          if (targetMatrix[i][0] == leftPoints[j][0] && targetMatrix[i][1] == leftPoints[j][1]) {
            matched = true;
            break;
          }
        }
        if (matched == false) {
          double[] unmatchedPair = new double[2];
          unmatchedPair[0] = targetMatrix[i][2];
          unmatchedPair[1] = targetMatrix[i][3];
          unmatchedTargets.add(unmatchedPair);
          unmatchedPair = null;
        }
      }
      leftPoints = null;
      rightPoints = null;
      if (isCancelled()) {
        return null;
      }

      // compute upper bound margin of search margin 
      double furthestRightEdge = 0;
      double furthestTopEdge = 0;
      double furthestLeftEdge = Double.MAX_VALUE;
      double furthestBottomEdge = Double.MAX_VALUE;
      for (int i = 0; i < matchedPairs.size(); i++) {
        scratchPair = (double[]) matchedPairs.get(i);
        if (scratchPair[2] > furthestRightEdge) {
          furthestRightEdge = scratchPair[2];
        }
        if (scratchPair[2] < furthestLeftEdge) {
          furthestLeftEdge = scratchPair[2];
        }
        if (scratchPair[3] > furthestTopEdge) {
          furthestTopEdge = scratchPair[3];
        }
        if (scratchPair[3] < furthestBottomEdge) {
          furthestBottomEdge = scratchPair[3];
        }
        scratchPair = null;
      }
      double horizontalSpan = 0.5 * (furthestRightEdge - furthestLeftEdge);
      double verticalSpan = 0.5 * (furthestTopEdge - furthestBottomEdge);
      double maxDistanceFromCenter;
      if (horizontalSpan >= verticalSpan) {
        maxDistanceFromCenter = Math.PI * horizontalSpan * horizontalSpan;
      } else {
        maxDistanceFromCenter = Math.PI * verticalSpan * verticalSpan;
      }
      // minMargin = sqrt(0.0001 / (4 × pairs) × area). With 100 pairs and the area above: 0.0001 /
      // 400 = 2.5e-7, times 3,141,593 ≈ 0.785, square root ≈ 0.886, so maxMargin ≈ 10.6. More
      // pairs shrink the margin; the earlier checks guarantee at least five pairs, so the division
      // is never by zero.
      double acceptableDensity = 0.0001;
      double spatialFootprint = maxDistanceFromCenter;
      double minMargin = Math.sqrt(acceptableDensity / (4.0 * matchedPairs.size()) * spatialFootprint);
      maxMargin = 12 * minMargin;
      int bandQuota0 = -1;
      int bandQuota1 = -1;
      int bandQuota2 = -1;
      int bandQuota3 = -1;
      int bandQuota4 = -1;
      int bandQuota5 = -1;
      int bandQuota6 = -1;
      int bandQuota7 = -1;
      int bandQuota8 = -1;
      int bandQuota9 = -1;
      int bandQuota10 = -1;
      int bandQuota11 = -1;
      // RANSACMargin is one pixel per widening plus one: no widening gives 1, three widenings give
      // 4. The ladder raises marginIncrements only while it is below 3.
      switch (marginIncrements) {
        case 0:
          RANSACMargin = 1;
          break;
        case 1:
          RANSACMargin = 2;
          break;
        case 2:
          RANSACMargin = 3;
          break;
        case 3:
          RANSACMargin = 4;
          break;
        case 4:
          RANSACMargin = 5;
          break;
        case 5:
          RANSACMargin = 6;
          break;
        case 6:
          RANSACMargin = 7;
          break;
        case 7:
          RANSACMargin = 8;
          break;
        default:
          RANSACMargin = 1;
          break;
      }
      ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " safe margin " + AstroPixelProcessor.preciseNumberFormat.format(minMargin) + " RANSAC Margin " + AstroPixelProcessor.preciseNumberFormat.format(RANSACMargin));
      // This RANSAC run gets 0.75 as ratio, where phase one passed 0.5.
      double ransacRatio = 0.75;
      // Candidate quotas per radius band, shrinking with distance. For 100 pairs: bands 0 and 1
      // need more than 25 candidates, bands 2 and 3 more than 12, bands 4 and 5 more than 8, bands
      // 6 and 7 more than 6, and bands 8 to 11 more than 3; integer division rounds down.
      bandQuota0 = matchedPairs.size() / 4;
      bandQuota1 = matchedPairs.size() / 4;
      bandQuota2 = matchedPairs.size() / 8;
      bandQuota3 = matchedPairs.size() / 8;
      bandQuota4 = matchedPairs.size() / 12;
      bandQuota5 = matchedPairs.size() / 12;
      bandQuota6 = matchedPairs.size() / 16;
      bandQuota7 = matchedPairs.size() / 16;
      bandQuota8 = matchedPairs.size() / 32;
      bandQuota9 = matchedPairs.size() / 32;
      bandQuota10 = matchedPairs.size() / 32;
      bandQuota11 = matchedPairs.size() / 32;
      // open up margin incrementally until good spread of sampled areas
      int samples = 0;
      double radius = 0.0;
      double deltaIncrement = 0.05;
      boolean foundIt = false;
      ArrayList ransacCandidates = null;

      // Grow the radius in steps of 0.05. At each step every unmatched target is projected through
      // calculatedHypothesis and looked up in the tree within the radius. The search stops at the
      // first step whose candidate count exceeds the quota of the band the radius falls in, or
      // once the radius passes maxMargin; samples takes that band's quota.
      while (!foundIt) {
        radius += deltaIncrement;
        candidateSet = new TreeSet(pairComparator);
        for (int i = 0; i < unmatchedTargets.size(); i++) {
          double[] unmatchedPoint = (double[]) unmatchedTargets.get(i);
          Homography.applyHomographyToPoint(calculatedHypothesis, unmatchedPoint, projectedPoint);

          // only points projected inside the image bounds are considered
          if (projectedPoint[0] > 0 && projectedPoint[0] < imageWidth - 1 && projectedPoint[1] > 0 && projectedPoint[1] < imageHeight - 1) {
            // The bounds test above is strict, so a projection at exactly 0 or at width - 1 is
            // skipped. A null lookup adds nothing for this target.
            candidateMatch = pointTree.nearest(projectedPoint, radius);
            if (candidateMatch != null) {
              // Candidate layout: slots 0 and 1 are the target's corrected position, slots 2 and 3
              // the found source point, slot 4 the first value of the lookup's second row.
              scratchPair = new double[5];
              scratchPair[0] = unmatchedPoint[0];
              scratchPair[1] = unmatchedPoint[1];
              scratchPair[2] = candidateMatch[0][0];
              scratchPair[3] = candidateMatch[0][1];
              scratchPair[4] = candidateMatch[1][0];
              candidateSet.add(scratchPair);
              scratchPair = null;
            }
            candidateMatch = null;
          }
        }
        // remove two to one from tree set
        ransacCandidates = CalculationState.removeDuplicates(candidateSet);
        candidateSet = null;
        if (isCancelled()) {
          return null;
        }

        // check if we have enough candidates for next level of processing
        if (radius < minMargin && ransacCandidates.size() > bandQuota0) {
          foundIt = true;
          samples = bandQuota0;
          // continue re-tests the while condition, now false, so the loop ends keeping this step's
          // ransacCandidates.
          continue;
        }
        if (radius >= minMargin && radius < 2 * minMargin && ransacCandidates.size() > bandQuota1) {
          foundIt = true;
          samples = bandQuota1;
          continue;
        }
        if (radius >= 2 * minMargin && radius < 3 * minMargin && ransacCandidates.size() > bandQuota2) {
          foundIt = true;
          samples = bandQuota2;
          continue;
        }
        if (radius >= 3 * minMargin && radius < 4 * minMargin && ransacCandidates.size() > bandQuota3) {
          foundIt = true;
          samples = bandQuota3;
          continue;
        }
        if (radius >= 4 * minMargin && radius < 5 * minMargin && ransacCandidates.size() > bandQuota4) {
          foundIt = true;
          samples = bandQuota4;
          continue;
        }
        if (radius >= 5 * minMargin && radius < 6 * minMargin && ransacCandidates.size() > bandQuota5) {
          foundIt = true;
          samples = bandQuota5;
          continue;
        }
        if (radius >= 6 * minMargin && radius < 7 * minMargin && ransacCandidates.size() > bandQuota6) {
          foundIt = true;
          samples = bandQuota6;
          continue;
        }
        if (radius >= 7 * minMargin && radius < 8 * minMargin && ransacCandidates.size() > bandQuota7) {
          foundIt = true;
          samples = bandQuota7;
          continue;
        }
        if (radius >= 8 * minMargin && radius < 9 * minMargin && ransacCandidates.size() > bandQuota8) {
          foundIt = true;
          samples = bandQuota8;
          continue;
        }
        if (radius >= 9 * minMargin && radius < 10 * minMargin && ransacCandidates.size() > bandQuota9) {
          foundIt = true;
          samples = bandQuota9;
          continue;
        }
        if (radius >= 10 * minMargin && radius < 11 * minMargin && ransacCandidates.size() > bandQuota10) {
          foundIt = true;
          samples = bandQuota10;
          continue;
        }
        // The last band has no upper bound, and a radius beyond maxMargin (12 × minMargin) ends
        // the search however few candidates there are, so samples may exceed the candidate count;
        // limit caps it below.
        if ((radius >= 11 * minMargin && ransacCandidates.size() > bandQuota11) | (radius > maxMargin)) {
          foundIt = true;
          samples = bandQuota11;
          continue;
        }
        // Discard this radius's candidates before the wider radius is tried.
        ransacCandidates = null;
      }
      if (isCancelled()) {
        return null;
      }

      // clean up old distortion model
      pointTree = null;

      if (ransacCandidates == null) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }
      // Sort the candidates with HypothesisPairComparator and take at most samples of them: with
      // samples 12 and 30 candidates 12 pairs are added, with 7 candidates all 7.
      Collections.sort(ransacCandidates, new HypothesisPairComparator(this));
      int limit = samples;
      if (ransacCandidates.size() < limit) {
        limit = ransacCandidates.size();
      }
      // Pair count before additions; the step is kept only if RANSAC leaves more pairs than this.
      int size1 = matchedPairs.size();
      if (isCancelled()) {
        return null;
      }
      // Translate the candidates from corrected positions back to raw coordinates, the form
      // matchedPairs stores.
      ArrayList processedCadidatesForPairing = matchCandidates(ransacCandidates, targetMatrix, featureMatrix);

      // add the new pairs to the list
      for (int i = 0; i < limit; i++) {
        scratchPair = (double[]) processedCadidatesForPairing.get(i);
        matchedPairs.add(scratchPair);
        scratchPair = null;
      }
      processedCadidatesForPairing = null;

      // run RANSAC filter on new all matched pairs 
      ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " performing RANSAC on " + matchedPairs.size() + " pairs");
      // RANSAC over old and new pairs together, with the current polynomials and this step's
      // margin; its output replaces matchedPairs, and fewer than five survivors cancels the run.
      removeOutliersWithRANSACWorker = new RemoveOutliersWithRANSACWorker(this, matchedPairs, distortionEnabled, polynomials, imageWidth, imageHeight, ransacRatio, RANSACMargin);
      AstroPixelProcessor.executorF.submit(removeOutliersWithRANSACWorker);
      while (!removeOutliersWithRANSACWorker.isDone()) {
        try {
          Thread.sleep(1);   // don't peg the CPU
        } catch (InterruptedException e) {
          removeOutliersWithRANSACWorker.cancel(true);
          removeOutliersWithRANSACWorker = null;
          return null;
        }
      }
      try {
        matchedPairs = (ArrayList) removeOutliersWithRANSACWorker.get();
      } catch (InterruptedException e) {
        this.cancel(true);
      } catch (ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("RemoveOutliersWithRANSACWorker"));
        this.cancel(true);
      } catch (CancellationException e) {
        this.cancel(true);
      }
      removeOutliersWithRANSACWorker = null;
      if (matchedPairs == null) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }

      if (matchedPairs.size() < 5) {
        this.cancel(true);
      }
      if (isCancelled()) {
        return null;
      }
      ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " number of pairs " + matchedPairs.size() + " after RANSAC");

      // generate empirical rms error of hypothesis over all matched pairs
      double[][] finalHypothesis = null;
      // Measure the new state: fit a homography on the surviving pairs, raw when there is no
      // model, otherwise after correcting left points with row 0 and right points with row 1, and
      // store its RMS in rmsError.
      if (!distortionEnabled || this.undistortionModel == "noUndistortionModel") {
        leftPoints = new double[matchedPairs.size()][2];
        rightPoints = new double[matchedPairs.size()][2];
        for (int i = 0; i < matchedPairs.size(); i++) {
          scratchPair = (double[]) matchedPairs.get(i);
          leftPoints[i][0] = scratchPair[0];
          leftPoints[i][1] = scratchPair[1];
          rightPoints[i][0] = scratchPair[2];
          rightPoints[i][1] = scratchPair[3];
          scratchPair = null;
        }

        hWorker2 = new HomographyWorker2(leftPoints, rightPoints);
        AstroPixelProcessor.executorE.submit(hWorker2);
        while (!hWorker2.isDone()) {
          try {
            Thread.sleep(1);   // don't peg the CPU
          } catch (InterruptedException e) {
            hWorker2.cancel(true);
            hWorker2 = null;
            return null;
          }
        }
        try {
          finalHypothesis = (double[][]) hWorker2.get();
        } catch (InterruptedException e) {
          this.cancel(true);
        } catch (ExecutionException e) {
          this.cancel(true);
        } catch (CancellationException e) {
          this.cancel(true);
        }
        if (finalHypothesis == null) {
          this.cancel(true);
        }
        hWorker2 = null;
        if (isCancelled()) {
          return null;
        }
        tempTransformedLeft = new double[leftPoints.length][2];
        Homography.applyHomography(finalHypothesis, leftPoints, tempTransformedLeft);
        leftPoints = null;
        rmsError = CoordinateTransforms.rmsError(tempTransformedLeft, rightPoints);
        tempTransformedLeft = null;
        rightPoints = null;
      } else {
        leftPoints = new double[matchedPairs.size()][2];
        rightPoints = new double[matchedPairs.size()][2];
        for (int i = 0; i < matchedPairs.size(); i++) {
          scratchPair = (double[]) matchedPairs.get(i);
          leftPoints[i][0] = scratchPair[0];
          leftPoints[i][1] = scratchPair[1];
          rightPoints[i][0] = scratchPair[2];
          rightPoints[i][1] = scratchPair[3];
          scratchPair = null;
        }
        this.transformedLeft = new double[leftPoints.length][2];
        this.transformedRight = new double[leftPoints.length][2];
        DistortionTransform.transformPoints(polynomials[0], leftPoints, this.transformedLeft);
        leftPoints = null;
        DistortionTransform.transformPoints(polynomials[1], rightPoints, this.transformedRight);
        rightPoints = null;
        if (isCancelled()) {
          return null;
        }

        hWorker2 = new HomographyWorker2(this.transformedLeft, this.transformedRight);
        AstroPixelProcessor.executorE.submit(hWorker2);
        while (!hWorker2.isDone()) {
          try {
            Thread.sleep(1);   // don't peg the CPU
          } catch (InterruptedException e) {
            hWorker2.cancel(true);
            hWorker2 = null;
            return null;
          }
        }
        try {
          finalHypothesis = (double[][]) hWorker2.get();
        } catch (InterruptedException e) {
          this.cancel(true);
        } catch (ExecutionException e) {
          this.cancel(true);
        } catch (CancellationException e) {
          this.cancel(true);
        }
        if (finalHypothesis == null) {
          this.cancel(true);
        }
        hWorker2 = null;
        if (isCancelled()) {
          return null;
        }
        if (isCancelled()) {
          return null;
        }
        tempTransformedLeft = new double[this.transformedLeft.length][2];
        Homography.applyHomography(finalHypothesis, this.transformedLeft, tempTransformedLeft);
        rmsError = CoordinateTransforms.rmsError(tempTransformedLeft, this.transformedRight);
        tempTransformedLeft = null;
        this.transformedLeft = null;
        this.transformedRight = null;
      }

      int fiPairs = matchedPairs.size();
      ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " number of pairs before " + size1 + " number of pairs after " + fiPairs + " RMS " + AstroPixelProcessor.numberFormat.format(rmsError) + " DDC model " + this.undistortionModel);
      if (isCancelled()) {
        return null;
      }
      // Tentatively return the new state; it stays only if RANSAC kept more pairs than the step
      // started with, in which case the loop simply continues.
      ret[0] = matchedPairs;
      ret[1] = this.undistortionModel;
      ret[2] = polynomials;
      // no gain in pairs: fall back to the previous state and adjust model or margin
      if (size1 >= fiPairs) {
        // Example: 120 pairs before, 30 added, RANSAC keeps 118; 120 ≥ 118, so pairs, model name,
        // polynomials and rmsError all revert to the snapshot, and the next move is chosen from
        // previousRMS.
        ret[0] = oldPairs;
        ret[1] = previousUndistortionModel;
        ret[2] = oldPolynomials;
        matchedPairs = new ArrayList(oldPairs);
        this.rmsError = previousRMS;
        if (this.distortionEnabled) { // distortion enabled 
          ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS) + " DDC model " + this.undistortionModel);
          if (isCancelled()) {
            return null;
          }
          // Ladder keyed on the model just tried. Finish when previousRMS is below 0.30 with no
          // model, 0.20 with model one, or 0.150 with models two to five; otherwise move up a
          // model, or widen the margin when a fallback flag is set or no higher model is tried.
          // Example: RMS 0.25 finishes with no model, but with model one it moves to model two.
          switch (this.undistortionModel) {
            case "noUndistortionModel":
              if (previousRMS < 0.30) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              } else {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 1");
                this.undistortionModel = "UndistortionModelOne";
              }
              break;
            case "UndistortionModelOne":
              if (previousRMS < 0.20) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              } else {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 2");
                this.undistortionModel = "UndistortionModelTwo";
              }
              break;
            case "UndistortionModelTwo":
              if (previousRMS < 0.150) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              } else if (this.sameCameraAssumed) {
                if (switchToModelTwo == false) {
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 3");
                  this.undistortionModel = "UndistortionModelThree";
                } else if (marginIncrements < 3) {
                  // tmpRANSACMargin is only printed; the margin actually used comes from the
                  // switch on marginIncrements in the next iteration, where one widening gives 2
                  // pixels. Clearing the flag lets the next no-gain step try the higher model
                  // again.
                  double tmpRANSACMargin = RANSACMargin + 1;
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + tmpRANSACMargin + " pixel ");
                  marginIncrements++;
                  switchToModelTwo = false;
                } else {
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                  moreImprovement = false;
                }
              } else {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 3");
                this.undistortionModel = "UndistortionModelThree";
              }
              break;
            case "UndistortionModelThree":
              if (previousRMS < 0.150) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              } else if (this.sameCameraAssumed) {
                if (switchToModelThree == false) {
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 4");
                  this.undistortionModel = "UndistortionModelFour";
                } else if (marginIncrements < 3) {
                  double tmpRANSACMargin = RANSACMargin + 1;
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + tmpRANSACMargin + " pixel ");
                  marginIncrements++;
                  switchToModelThree = false;
                } else {
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                  moreImprovement = false;
                }
              } else if (switchToModelFour == false) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 4");
                this.undistortionModel = "UndistortionModelFour";
              } else if (marginIncrements < 3) {
                double tmpRANSACMargin = RANSACMargin + 1;
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + tmpRANSACMargin + " pixel ");
                marginIncrements++;
                switchToModelFour = false;
              } else {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              }
              break;
            case "UndistortionModelFour":
              if (previousRMS < 0.150) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              } else if (this.sameCameraAssumed) {
                if (marginIncrements < 3) {
                  double tmpRANSACMargin = RANSACMargin + 1;
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + tmpRANSACMargin + " pixel ");
                  marginIncrements++;
                } else {
                  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                  moreImprovement = false;
                }
              } else if (switchToModelFive == false) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 5");
                this.undistortionModel = "UndistortionModelFive";
              } else if (marginIncrements < 3) {
                double tmpRANSACMargin = RANSACMargin + 1;
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + tmpRANSACMargin + " pixel ");
                marginIncrements++;
                switchToModelFive = false;
              } else {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              }
              break;
            case "UndistortionModelFive":
              if (previousRMS < 0.150) {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              } else if (this.sameCameraAssumed) {
                // nothing to change for the same camera
              } else if (marginIncrements < 3) {
                double tmpRANSACMargin = RANSACMargin + 1;
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + tmpRANSACMargin + " pixel ");
                marginIncrements++;
              } else {
                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
                moreImprovement = false;
              }
              break;
          }
        } else { // no distortion enabled 
          // Without distortion there is no model to upgrade: finish below RMS 0.30, otherwise
          // widen the margin up to three times, then finish.
          if (previousRMS < 0.30) {
            ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
            moreImprovement = false;
          } else if (marginIncrements < 3) {
            double tmpRANSACMargin = RANSACMargin + 1;
            ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + tmpRANSACMargin + " pixel ");
            marginIncrements++;
          } else {
            ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + oldPairs.size() + " RMS " + AstroPixelProcessor.numberFormat.format(previousRMS));
            moreImprovement = false;
          }
        }
      }
    }

    // clean up
    candidateSet = null;
    // Release the per-run scratch references; ret holds everything the caller needs.
    projectedPoint = null;
    candidateMatch = null;
    this.transformedLeft = null;
    this.transformedRight = null;
    pointTree = null;
    leftPoints = null;
    rightPoints = null;

    return ret;
  }

  /**
   * Runs after the background work ends and drops the references held in fields, including the
   * inputs; the result of computeHypothesis is still available through get because it is not a
   * field.
   */
  @Override
  public void done() {
    // clean up
    candidateSet = null;
    transformedLeft = null;
    transformedRight = null;
    pointTree = null;
    leftPoints = null;
    rightPoints = null;
    projectedPoint = null;
    matchedPairs = null;
    cameraId = null;
    referenceCameraId = null;
    sourcePoints = null;
    targetPoints = null;
    pairComparator = null;
    undistortionModel = null;
    scratchPair = null;
    scratchPoint = null;
    spareVector = null;
    candidateMatch = null;
    spareMatrix = null;
    spareList = null;
    spareSet = null;
  }

  /**
   * Maps each candidate, given in corrected positions, back to raw coordinates: a target row whose
   * columns 2 and 3 equal candidate slots 0 and 1, and a feature row whose columns 2 and 3 equal
   * slots 2 and 3, give a new array of raw target x, y and raw source x, y. Slot 4 of the new
   * array stays 0. The break only leaves the feature loop, so one candidate can yield several
   * pairs when several target rows share a corrected position, and a candidate with no exact match
   * yields none.
   */
  private ArrayList matchCandidates(ArrayList inCandidates, double[][] inTargets, double[][] inFeatures) {
    ArrayList outCandidates = new ArrayList();

    for (int i = 0; i < inCandidates.size(); i++) {
      scratchPair = (double[]) inCandidates.get(i);
      for (int j = 0; j < inTargets.length; j++) {
        if (scratchPair[0] == inTargets[j][2] && scratchPair[1] == inTargets[j][3]) {
          for (int k = 0; k < inFeatures.length; k++) {
            if (scratchPair[2] == inFeatures[k][2] && scratchPair[3] == inFeatures[k][3]) {
              scratchPoint = new double[5];
              scratchPoint[0] = inTargets[j][0];
              scratchPoint[1] = inTargets[j][1];
              scratchPoint[2] = inFeatures[k][0];
              scratchPoint[3] = inFeatures[k][1];
              outCandidates.add(scratchPoint);
              scratchPoint = null;
              break;
            }
          }
        }
      }
      scratchPair = null;
    }
    return outCandidates;
  }

  /**
   * Entry point on the worker thread; the returned array or null becomes the result that get
   * delivers.
   */
  @Override
  protected Object doInBackground() {
    return computeHypothesis();
  }
}
