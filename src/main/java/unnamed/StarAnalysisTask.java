package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * <p><b>Title:</b> StarAnalysisTask.java</p>
 *
 * <p><b>Description:</b> Runs the star analysis of a picture, either once or separately for each
 * band, and returns the star details found.</p>
 */
public class StarAnalysisTask extends SwingWorker implements PropertyChangeListener {

  // /////////////////////////////////////////////////////////////////////////
  // Constructors
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Constructor
   *
   * @param picture setup parameter(s)
   */
  public StarAnalysisTask(final Object[] picture, final boolean multibandRaw,
          final String rawFileName, final boolean useStarLimit, final int maxStarCount) {
    // args[1] must hold a BufferedImage, and the whole array is passed to
    // StarAnalyzer.analyseImage.
    super();
    args = picture;
    separateBands = multibandRaw;
    fileName = rawFileName;
    limitStars = useStarLimit;
    maxStars = maxStarCount;

  } // end StarAnalysisTask constructor

  // /////////////////////////////////////////////////////////////////////////
  // Methods
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Analyse first a luminosity image of the picture and then its star details
   *
   * @return Object[][]
   */
  protected Object[][] runAnalysis() {

    // runAnalysis returns null on cancellation; otherwise it returns one details entry per
    // analysed band, or a single entry when bands are not separated.
    if (isCancelled()) {
      return null;
    } // end if
    setProgress(1);
    // The band count is only used to size the per-band result when separateBands is true.
    final int bandCount = ((BufferedImage) args[1]).getRaster().getNumBands();
    if (isCancelled()) {
      return null;
    } // end if
    setProgress(5);

    StarAnalyzer starAnalysis;
    final Object[][] starAnalysisArray;
    if (separateBands == false) {
      if (isCancelled()) {
        return null;
      } // end if
      starAnalysis = new StarAnalyzer();
      starAnalysis.analyseImage(args, separateBands, fileName, limitStars, maxStars, true);
      // args is released after the single analysis so the image can be collected while the long
      // steps run.
      args = null;

      starAnalysisArray = new Object[1][];
      starAnalysis.computeLuminosity();
      if (isCancelled()) {
        return null;
      } // end if
      setProgress(10);
      // Each stage runs as its own SwingWorker on IntegrationController.executor and is awaited here
      // before the next, because each stage reads what the previous one wrote into the analyzer.
      starAnalysis.starMapTask = new CreateInitialStarMapWorker(starAnalysis, false, 3.0f);

      IntegrationController.executor.submit(starAnalysis.starMapTask);
      // An interrupt during the wait cancels the stage; the wait then ends because a cancelled
      // task is done, and get() throws CancellationException, which cancels this task.
      while (!starAnalysis.starMapTask.isDone()) {
        try {
          Thread.sleep(1l);
        }// end try
        catch (final InterruptedException e) {
          starAnalysis.starMapTask.cancel(true);
        } // end catch
      } // end while
      try {
        starAnalysis.starMapTask.get();
      } // end try
      catch (final InterruptedException e) {
        cancel(true);
      } // end catch
      catch (final ExecutionException e) {
        // A stage failure is logged and cancels the whole task, so runAnalysis returns null rather
        // than partial results.
        WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
        cancel(true);
      } // end catch
      catch (final CancellationException e) {
        cancel(true);
      } // end try-catch block
      // Each stage reference is cleared after use so the finished worker is not kept alive by the
      // analyzer.
      starAnalysis.starMapTask = null;
      if (isCancelled()) {
        return null;
      } // end if
      setProgress(25);

      starAnalysis.starListTask = new IdentifyStarsWorker(starAnalysis);
      IntegrationController.executor.submit(starAnalysis.starListTask);
      while (!starAnalysis.starListTask.isDone()) {
        try {
          Thread.sleep(1l);
        }// end try
        catch (final InterruptedException e) {
          starAnalysis.starListTask.cancel(true);
        } // end catch
      } // end while
      boolean hasStars = false;
      try {
        // Unboxing would throw if the stage returned null; the profile stage returns null only
        // when cancelled, and then get() throws first.
        hasStars = (boolean) starAnalysis.starListTask.get();
      } // end try
      catch (final InterruptedException e) {
        cancel(true);
      } // end catch
      catch (final ExecutionException e) {
        WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
        cancel(true);
      } // end catch
      catch (final CancellationException e) {
        cancel(true);
      } // end try-catch block
      starAnalysis.starListTask = null;
      if (isCancelled()) {
        return null;
      } // end if
      setProgress(30);

      // Later stages only run while hasStars stays true; each boolean stage result may turn it to
      // false.
      if (hasStars) {
        starAnalysis.probePositionsTask = new ProbingStarPositionsWorker(starAnalysis);
        IntegrationController.executor.submit(starAnalysis.probePositionsTask);
        while (!starAnalysis.probePositionsTask.isDone()) {
          try {
            Thread.sleep(1l);
          }// end try
          catch (final InterruptedException e) {
            starAnalysis.probePositionsTask.cancel(true);
          } // end catch
        } // end while
        try {
          starAnalysis.probePositionsTask.get();
        } // end try
        catch (final InterruptedException e) {
          cancel(true);
        } // end catch
        catch (final ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.probingStarPositionsWorker"));
          cancel(true);
        } // end catch
        catch (final CancellationException e) {
          cancel(true);
        } // end try-catch block
        starAnalysis.probePositionsTask = null;
        if (isCancelled()) {
          return null;
        } // end if
        setProgress(40);

        starAnalysis.luminosityProfileTask = new StarLuminosityProfileWorker(starAnalysis, null);
        IntegrationController.executor.submit(starAnalysis.luminosityProfileTask);
        while (!starAnalysis.luminosityProfileTask.isDone()) {
          try {
            Thread.sleep(1l);
          }// end try
          catch (final InterruptedException e) {
            starAnalysis.luminosityProfileTask.cancel(true);
          } // end catch
        } // end while
        // Reset first so a failing get() leaves hasStars false instead of the previous stage's
        // result.
        hasStars = false;
        try {
          hasStars = (boolean) starAnalysis.luminosityProfileTask.get();
        } // end try
        catch (final InterruptedException e) {
          cancel(true);
        } // end catch
        catch (final ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
          cancel(true);
        } // end catch
        catch (final CancellationException e) {
          cancel(true);
        } // end try-catch block
        starAnalysis.luminosityProfileTask = null;
        if (isCancelled()) {
          return null;
        } // end if
      } // end if

      // There is no cancellation check after this stage, so a cancellation there still reaches the
      // checks that follow.
      if (hasStars) {
        setProgress(50);
        starAnalysis.gaussianFitTask = new StarAnalyser(starAnalysis, true, false);

        IntegrationController.executor.submit(starAnalysis.gaussianFitTask);
        while (!starAnalysis.gaussianFitTask.isDone()) {
          try {
            Thread.sleep(1l);
          }// end try
          catch (final InterruptedException e) {
            starAnalysis.gaussianFitTask.cancel(true);
          } // end catch
        } // end while
        hasStars = false;
        try {
          hasStars = (boolean) starAnalysis.gaussianFitTask.get();
        } // end try
        catch (final InterruptedException e) {
          cancel(true);
        } // end catch
        catch (final ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
          cancel(true);
        } // end catch
        catch (final CancellationException e) {
          cancel(true);
        } // end try-catch block
        starAnalysis.gaussianFitTask = null;
      } // end if

      if (hasStars) {
        starAnalysis.removeTooCloseTask = new RemoveTooCloseStarsWorker(starAnalysis);
        IntegrationController.executor.submit(starAnalysis.removeTooCloseTask);
        while (!starAnalysis.removeTooCloseTask.isDone()) {
          try {
            Thread.sleep(1l);
          }// end try
          catch (final InterruptedException e) {
            starAnalysis.removeTooCloseTask.cancel(true);
          } // end catch
        } // end while

        try {
          starAnalysis.removeTooCloseTask.get();
        } // end try
        catch (final InterruptedException e) {
          cancel(true);
        } // end catch
        catch (final ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
          cancel(true);
        } // end catch
        catch (final CancellationException e) {
          cancel(true);
        } // end try-catch block
        starAnalysis.removeTooCloseTask = null;
        if (isCancelled()) {
          return null;
        } // end if
        setProgress(70);

        // refineStarList decides between final and empty details; a failed check before it still
        // yields an empty-details entry, not null.
        hasStars = starAnalysis.refineStarList(false);
        if (hasStars) {
          if (isCancelled()) {
            return null;
          } // end if

          setProgress(90);

          starAnalysisArray[0] = starAnalysis.getFinalDetails();
        } // end if
        else {
          starAnalysisArray[0] = starAnalysis.getEmptyDetails();
        } // end if - else
      } // end if
      else {
        starAnalysisArray[0] = starAnalysis.getEmptyDetails();
      } // end if - else
      // The analyzer is closed before the result array is returned; the details were fetched from
      // it just before.
      starAnalysis.close();
      starAnalysis = null;
    } // end if
    else {
      // Each band gets a new analyzer built from the full args and then reduced with
      // extractChannel(x), so args must stay set until all bands are done.
      starAnalysisArray = new Object[bandCount][];
      for (int x = 0; x < bandCount; x++) {
        if (isCancelled()) {
          return null;
        } // end if
        // Each band gets an equal share of the range 5 to 95, and the factor gives the position
        // within that share; e.g. 3 bands, band 1, factor 0.5 gives 5 + 15 + 30 = 50.
        setProgress((int) (5.0 + 0.05 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));

        starAnalysis = new StarAnalyzer();
        starAnalysis.analyseImage(args, separateBands, fileName, limitStars, maxStars, true);
        starAnalysis.extractChannel(x);
        if (isCancelled()) {
          return null;
        } // end if
        setProgress((int) (5.0 + 0.1 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));
        if (isCancelled()) {
          return null;
        } // end if
        setProgress((int) (5.0 + 0.2 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));

        starAnalysis.starMapTask = new CreateInitialStarMapWorker(starAnalysis, false, 3.0f);
        IntegrationController.executor.submit(starAnalysis.starMapTask);

        while (!starAnalysis.starMapTask.isDone()) {
          try {
            Thread.sleep(1l);
          }// end try
          catch (final InterruptedException e) {
            starAnalysis.starMapTask.cancel(true);
          } // end catch
        } // end while

        try {
          starAnalysis.starMapTask.get();
        } // end try
        catch (final InterruptedException e) {
          cancel(true);
        } // end catch
        catch (final ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
          cancel(true);
        } // end catch
        catch (final CancellationException e) {
          cancel(true);
        } // end try-catch block
        starAnalysis.starMapTask = null;
        if (isCancelled()) {
          return null;
        } // end if
        setProgress((int) (5.0 + 0.25 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));

        starAnalysis.starListTask = new IdentifyStarsWorker(starAnalysis);
        IntegrationController.executor.submit(starAnalysis.starListTask);
        while (!starAnalysis.starListTask.isDone()) {
          try {
            Thread.sleep(1l);
          }// end try
          catch (final InterruptedException e) {
            starAnalysis.starListTask.cancel(true);
          } // end catch
        } // end while
        boolean hasStars = false;
        try {
          hasStars = (boolean) starAnalysis.starListTask.get();
        } // end try
        catch (final InterruptedException e) {
          cancel(true);
        } // end catch
        catch (final ExecutionException e) {
          WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
          cancel(true);
        } // end catch
        catch (final CancellationException e) {
          cancel(true);
        } // end try-catch block
        starAnalysis.starListTask = null;
        // Unlike the single-band branch, the cancellation check after identifying stars only runs
        // when stars were found; the check below covers the other case.
        if (hasStars) {
          if (isCancelled()) {
            return null;
          } // end if
          setProgress((int) (5.0 + 0.3 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));

          starAnalysis.probePositionsTask = new ProbingStarPositionsWorker(starAnalysis);

          IntegrationController.executor.submit(starAnalysis.probePositionsTask);
          while (!starAnalysis.probePositionsTask.isDone()) {
            try {
              Thread.sleep(1l);
            }// end try
            catch (final InterruptedException e) {
              starAnalysis.probePositionsTask.cancel(true);
            } // end catch
          } // end while
          try {
            starAnalysis.probePositionsTask.get();
          } // end try
          catch (final InterruptedException e) {
            cancel(true);
          } // end catch
          catch (final ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.probingStarPositionsWorker"));
            cancel(true);
          } // end catch
          catch (final CancellationException e) {
            cancel(true);
          } // end try-catch block
          starAnalysis.probePositionsTask = null;
          if (isCancelled()) {
            return null;
          } // end if
          setProgress((int) (5.0 + 0.4 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));

          starAnalysis.luminosityProfileTask = new StarLuminosityProfileWorker(starAnalysis, null);

          IntegrationController.executor.submit(starAnalysis.luminosityProfileTask);
          while (!starAnalysis.luminosityProfileTask.isDone()) {
            try {
              Thread.sleep(1l);
            }// end try
            catch (final InterruptedException e) {
              starAnalysis.luminosityProfileTask.cancel(true);
            } // end catch
          } // end while
          hasStars = false;
          try {
            hasStars = (boolean) starAnalysis.luminosityProfileTask.get();
          } // end try
          catch (final InterruptedException e) {
            cancel(true);
          } // end catch
          catch (final ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
            cancel(true);
          } // end catch
          catch (final CancellationException e) {
            cancel(true);
          } // end try-catch block
          starAnalysis.luminosityProfileTask = null;
        } // end if
        if (isCancelled()) {
          return null;
        } // end if
        setProgress((int) (5.0 + 0.5 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));

        if (hasStars) {
          starAnalysis.gaussianFitTask = new StarAnalyser(starAnalysis, true, false);
          IntegrationController.executor.submit(starAnalysis.gaussianFitTask);
          while (!starAnalysis.gaussianFitTask.isDone()) {
            try {
              Thread.sleep(1l);
            }// end try
            catch (final InterruptedException e) {
              starAnalysis.gaussianFitTask.cancel(true);
            }// end catch
          } // end while
          hasStars = false;
          try {
            hasStars = (boolean) starAnalysis.gaussianFitTask.get();
          } // end try
          catch (final InterruptedException e) {
            cancel(true);
          } // end catch
          catch (final ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
            cancel(true);
          } // end catch
          catch (final CancellationException e) {
            cancel(true);
          } // end try-catch block
          starAnalysis.gaussianFitTask = null;
        } // end if

        if (hasStars) {
          starAnalysis.removeTooCloseTask = new RemoveTooCloseStarsWorker(starAnalysis);
          IntegrationController.executor.submit(starAnalysis.removeTooCloseTask);
          while (!starAnalysis.removeTooCloseTask.isDone()) {
            try {
              Thread.sleep(1l);
            }// end try
            catch (final InterruptedException e) {
              starAnalysis.removeTooCloseTask.cancel(true);
            } // end catch
          } // end while
          try {
            starAnalysis.removeTooCloseTask.get();
          } // end try
          catch (final InterruptedException e) {
            cancel(true);
          } // end catch
          catch (final ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
            cancel(true);
          } // end catch
          catch (final CancellationException e) {
            cancel(true);
          } // end try-catch block
          starAnalysis.removeTooCloseTask = null;
          if (isCancelled()) {
            return null;
          } // end if
          setProgress((int) (5.0 + 0.7 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));
          hasStars = starAnalysis.refineStarList(false);
          if (hasStars) {
            if (isCancelled()) {
              return null;
            } // end if
            setProgress((int) (5.0 + 0.8 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));
            if (isCancelled()) {
              return null;
            } // end if
            // Factor 1.0 ends at the start of the next band's share, e.g. 3 bands, band 0 gives
            // 35.
            setProgress((int) (5.0 + 1.0 * (90.0 / bandCount) + 90.0 * ((double) x / (double) bandCount)));
            starAnalysisArray[x] = starAnalysis.getFinalDetails();
          } // end if
          else {
            starAnalysisArray[x] = starAnalysis.getEmptyDetails();
          } // end if - else
        } // end if
        else {
          starAnalysisArray[x] = starAnalysis.getEmptyDetails();
        } // end if - else
        starAnalysis.close();
        starAnalysis = null;
      } // end for
      // args is only released after the loop, because every band re-reads it.
      args = null;
    } // end else
    // A final check keeps a cancellation during the last steps from returning results.
    if (isCancelled()) {
      return null;
    } // end if
    setProgress(100);
    return starAnalysisArray;
  } // end runAnalysis method

  /**
   * Update progressbar if user is monitoring this task
   */
  @Override
  public void propertyChange(final PropertyChangeEvent event) {
    // Identity comparison works because SwingWorker fires "progress" with a string literal, and
    // literals are interned.
    if ("progress" == event.getPropertyName()) {
      // The progress value is an Integer in the range 0 to 100 that SwingWorker allows.
      final int progress = (int) event.getNewValue();
      IntegrationController.progressBar.setValue(progress);
    } // end if
  } // end propertyChange method

  /**
   * to prevent memory leaks, link to null objects
   */
  @Override
  public void done() {
    // get() is only used to log an execution failure; interruption and cancellation end quietly
    // here.
    try {
      get();
    } // end try
    catch (final InterruptedException e) {
    } // end catch
    catch (final ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("StarAnalysisTask"));
    } // end catch
    catch (final CancellationException e) {
    } // end try-catch block

    // Cleared in every outcome, including cancellation, where runAnalysis may have returned before
    // releasing args.
    args = null;
  } // end done method

  /**
   * Execute analysis in background and return results when done
   *
   * @return Object[][]
   */
  @Override
  protected Object doInBackground() {
    return runAnalysis();
  } // end doInBackground method

  // /////////////////////////////////////////////////////////////////////////
  // Members
  // /////////////////////////////////////////////////////////////////////////
  private boolean separateBands;
  private Object[] args;
  private String fileName;
  private boolean limitStars;
  private int maxStars;

} // end class StarAnalysisTask
