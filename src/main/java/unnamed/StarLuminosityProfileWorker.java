package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * <p><b>Title:</b> StarLuminosityProfileWorker.java</p>
 *
 * <p><b>Description:</b> Probes local background, noise and FWHM for each star profile
 * and derives the minimum star size area used by the further analysis.</p>
 */
public class StarLuminosityProfileWorker extends SwingWorker {

  /**
   * Shared analyzer whose starData rows are written by the samplers and then read here; starSpan
   * is written back to it.
   */
  final StarAnalyzer starAnalysis;
  /**
   * Passed unchanged to every sampler; StarAnalysisTask always passes null.
   */
  private double[] samples;

  // /////////////////////////////////////////////////////////////////////////
  // Constructors
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Constructor
   *
   * @param starAnalyzer the starAnalysis.
   */
  public StarLuminosityProfileWorker(final StarAnalyzer starAnalyzer, double[] samples) {
    super();
    starAnalysis = starAnalyzer;
    this.samples = samples;

  } // end StarLuminosityProfileWorker constructor

  // /////////////////////////////////////////////////////////////////////////
  // Methods
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Probe background, noise and FHWM for each star profile
   *
   * @return true if enough stars with a FWHM were found, null if cancelled
   */
  protected Boolean probeStars() {
    // Runs on the worker thread, so console output comes before done() reports the outcome on the
    // EDT.
    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
            "3) ANALYSE STARS: "
            + starAnalysis.label
            + ": probing local background, noise and FWHM for all stars...");
    // The local count set here goes out of scope at once, so userThreadCount has no effect on the
    // batching below.
    if (AstroPixelProcessor.threadCount < 1) {
      int userThreadCount = 1;
    }

    // stars are probed in batches of this size
    int mainThreadCount = 1024;
    // Batches of 1024 limit how many samplers are queued at once; each batch is fully awaited
    // before the next is submitted.
    for (int i = 0; i < starAnalysis.starCount; i += mainThreadCount) {
      int subThreadCount = mainThreadCount;
      // The last batch is shortened, e.g. 2500 stars give batches of 1024, 1024 and 452.
      if (i + subThreadCount > starAnalysis.starCount) {
        subThreadCount = starAnalysis.starCount - i;
      } // end if
      StarLuminosityProfileSampler[] starLuminosityProfileSampler
              = new StarLuminosityProfileSampler[subThreadCount];
      // schedule next set of workers
      for (int j = 0; j < starLuminosityProfileSampler.length; j++) {
        // Each sampler gets the absolute star index i + j, so batches cover every index exactly
        // once.
        starLuminosityProfileSampler[j] = new StarLuminosityProfileSampler(starAnalysis, i + j, samples);
        AstroPixelProcessor.executorA.submit(starLuminosityProfileSampler[j]);
      } // end for

      // Polls completion every millisecond instead of blocking in get(), so an interrupt can be
      // seen between sleeps.
      for (int j = 0; j < starLuminosityProfileSampler.length; j++) {
        while (!starLuminosityProfileSampler[j].isDone()) {
          try {
            Thread.sleep(1l);
          } // end try
          catch (final InterruptedException e) {
            // On interrupt, every sampler not yet collected is cancelled and null tells the caller
            // the probe did not finish.
            for (int k = 0; k < starLuminosityProfileSampler.length; k++) {
              if (starLuminosityProfileSampler[k] != null) {
                starLuminosityProfileSampler[k].cancel(true);
                starLuminosityProfileSampler[k] = null;
              } // end if
            } // end for
            starLuminosityProfileSampler = null;
            return null;
          } // end try-catch block
        } // end while

        try {
          // get() is only called once isDone() is true, so it never blocks; it is only called to
          // surface a failure or cancellation.
          starLuminosityProfileSampler[j].get();
        } // end try
        catch (final InterruptedException e) {
          // Any failure of one sampler cancels this whole worker, and the check below then cancels
          // the rest of the batch.
          cancel(true);
        } // end catch
        catch (final ExecutionException e) {
          cancel(true);
        } // end catch
        catch (final CancellationException e) {
          cancel(true);
        }
        // end try-catch block
        starLuminosityProfileSampler[j] = null;
        if (isCancelled()) {
          for (int k = 0; k < starLuminosityProfileSampler.length; k++) {
            if (starLuminosityProfileSampler[k] != null) {
              starLuminosityProfileSampler[k].cancel(true);
              starLuminosityProfileSampler[k] = null;
            } // end if
          } // end for
          starLuminosityProfileSampler = null;
          return null;
        } // end if
      } // end for

      // Normally every slot is already null here; the loop only acts if a slot was left set.
      for (int k = 0; k < starLuminosityProfileSampler.length; k++) {
        if (starLuminosityProfileSampler[k] != null) {
          starLuminosityProfileSampler[k].cancel(true);
          starLuminosityProfileSampler[k] = null;
        } // end if
      } // end for
      starLuminosityProfileSampler = null;
      if (isCancelled()) {
        return null;
      } // end if
    } // end for

    final ArrayList<float[]> validStars = new ArrayList<>();
    double totalFWHM;
    double averageFWHM;
    for (int index = 0; index < starAnalysis.starCount; index++) {
      // A zero in column 0 marks a star row to skip.
      if (starAnalysis.starData[index][0] == 0.0f) {
        continue;
      } // end if
      final float[] validStar = new float[2];
      // Average FWHM is the mean of columns 16 and 17, e.g. 2.4 and 3.0 give 2.7.
      totalFWHM = starAnalysis.starData[index][16] + starAnalysis.starData[index][17];
      averageFWHM = totalFWHM / 2.0;
      validStar[0] = (float) averageFWHM;
      // skip stars without a measured FWHM
      if (validStar[0] != 0.0f) {
        validStar[1] = starAnalysis.starData[index][5];

        validStars.add(validStar);
      } // end if
    } // end for
    boolean hasSpanableFWHM = false;
    // At least 6 stars with a measured FWHM are needed, otherwise the analysis stops with false.
    if (validStars.size() < 6) {
      hasSpanableFWHM = false;
    } else {
      hasSpanableFWHM = true;
    } // end if-else
    if (hasSpanableFWHM) {
      // The logged deviation is half of scale, e.g. scale 3.0 is reported as 3.0 +- 1.5.
      final float fhwmDeviation = 0.5f * starAnalysis.sigma;
      starAnalysis.starSpan = starAnalysis.boxHalf;
      // starSpan starts at boxHalf and is floored at 4, or at 3 with the lower minimum area;
      // with at most 12 valid stars it is pinned to that floor, e.g. boxHalf 9 with 10 stars
      // gives 4.
      if (!starAnalysis.undersampled) {
        if (starAnalysis.starSpan < 4) {
          starAnalysis.starSpan = 4;
        } // end if
        if (validStars.size() <= 12) {
          if (starAnalysis.starSpan > 4) {
            starAnalysis.starSpan = 4;
          } // end if
        } // end if
      } else {
        if (starAnalysis.starSpan < 3) {
          starAnalysis.starSpan = 3;
        } // end if
        if (validStars.size() <= 12) {
          if (starAnalysis.starSpan > 3) {
            starAnalysis.starSpan = 3;
          } // end if
        } // end if
      } // end if-else
      com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
              "3) ANALYSE STARS: "
              + starAnalysis.label
              + ": estimated Full Width at Half Maximum (FWHM) of star profiles  : "
              + AstroPixelProcessor.numberFormat.format(starAnalysis.sigma)
              + " +- " + AstroPixelProcessor.numberFormat.format(fhwmDeviation)
              + " pixels..."
              + System.lineSeparator()
              + "3) ANALYSE STARS: "
              + starAnalysis.label
              + ": analysing all stars candidates with star size areas equal to or larger than "
              + starAnalysis.starSpan + "  pixels...   ");
      return true;
    } // end if
    return false;
  } // end probeStars method

  /**
   * Done method executes in EDT
   */
  @Override
  public void done() {
    // get() returns at once because done() runs after doInBackground has ended; it only rethrows
    // the outcome so the matching message is logged.
    try {
      get();
      com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
              "3) ANALYSE STARS: "
              + starAnalysis.label
              + ": probed local background, noise and FWHM for all stars successfully");
    } // end try
    catch (final InterruptedException e) {
      com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
              "3) ANALYSE STARS: "
              + starAnalysis.label
              + ": probing local background, noise and FWHM for all stars was interrupted");
    } // end catch
    catch (final ExecutionException e) {
      com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
              "3) ANALYSE STARS: "
              + starAnalysis.label
              + ": probing local background, noise and FWHM for "
              + "all stars encountered an execution exception");
      WorkerErrorDialog.showWorkerError(e,
              new String("StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
    } // end catch
    catch (final CancellationException e) {
      com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(
              "3) ANALYSE STARS: "
              + starAnalysis.label
              + ": probing local background, noise and FWHM for "
              + "all stars was cancelled");
    }
  } // end done method

  /**
   * Actual process data method executes in background thread
   *
   * @return Boolean (done)
   */
  @Override
  protected Object doInBackground() {
    // Returns true, false, or null when cancelled; the caller casts the result to boolean.
    return probeStars();
  } // end doInBackground method

} // end class StarLuminosityProfileWorker
