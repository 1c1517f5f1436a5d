/*
 * Splits the usable rows of a region into contiguous bands and runs one BrightnessRowWorker per
 * band on a shared executor. It waits for every band, then packs the shared results into an array.
 * Workers write bestBrightness, bestx, besty, bestx_pixel and candidate_count directly on this
 * object under its lock. Those fields are therefore reset before any worker is submitted and read
 * only after all workers finish. Cancelling this worker cancels every unfinished band.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Scans a region in row bands on AstroPixelProcessor.executorH. With find set, it returns the brightest box;
 * otherwise it counts boxes above 95% of threshold.
 */
public class CometBrightnessAnalyser extends SwingWorker {

  double [][]image;
  double background;
  int starty;
  int endy;
  int startx;
  private int endx;
  int boxHalfWidth;
  double bestBrightness;
  int bestx = -1;
  int besty = -1;
  double bestx_pixel;
  boolean find;
  double threshold;
  int candidate_count;

  public CometBrightnessAnalyser (double [][] image, double background,
    int starty, int endy, int startx, int endx, int boxHalfWidth, boolean find,
    double threshold) {

    this.image = image;
    this.background = background;
    this.starty = starty;
    this.endy = endy;
    this.startx = startx;
    this.endx = endx;
    // A half-width of 2 means a 5x5 box.
    this.boxHalfWidth = boxHalfWidth;
    this.find = find;
    this.threshold = threshold;

  }

  protected Object[] runAnalysis () {

    int starting_y = startx + boxHalfWidth;
    int ending_y = endx - boxHalfWidth;
    int thread_count = AstroPixelProcessor.threadCount;
    
    // The first rem bands get one extra row, and each band ends where the next begins. Example:
    // startx 0, endx 20, half-width 2 gives rows 2..18, so 17 rows over 4 threads give interval 4
    // and rem 1. The bands are then [2,7), [7,11), [11,15) and [15,19).
    int Y_INTERVAL = (ending_y - starting_y + 1)/thread_count;
    int rem = (ending_y - starting_y + 1)%thread_count;
    int valid_threads = 1;

    int [][]loop_int = new int [thread_count][2];

    for (int i = 0; i < thread_count; i++) {

      if (i == 0)
        loop_int[i][0] = startx + boxHalfWidth;
      else
        loop_int[i][0] = loop_int[i - 1][1];
        
      if (rem > 0) {
        loop_int[i][1] = loop_int[i][0] + Y_INTERVAL + 1;
        rem--;
      } else
        loop_int[i][1] = loop_int[i][0] + Y_INTERVAL;
        
      // A band ending at endx - boxHalfWidth + 1 covers the last row, so later bands are not
      // created. With fewer rows than threads, for example 3 rows and 4 threads, only 3 one-row
      // bands are used.
      if (loop_int[i][1] == endx - boxHalfWidth + 1) {

          valid_threads = i + 1;

          break;
      }
    }

    // Because the best sum starts at zero, only boxes with a positive background-subtracted sum
    // are recorded. If none qualifies, bestx and besty keep their previous values, which are -1 on
    // a new instance.
    bestBrightness = 0.0;
    candidate_count = 0;

    BrightnessRowWorker [] row_workers = new BrightnessRowWorker[thread_count];
    for (int m = 0; m < valid_threads; m++) {

        row_workers[m] = new BrightnessRowWorker (this, loop_int[m][0], loop_int[m][1]);
        AstroPixelProcessor.executorH.submit (row_workers[m]);

    }

    for (int m = 0; m < valid_threads; m++) {

      // Polls with 1 ms sleeps rather than blocking in get, so cancellation of this worker is
      // noticed. On cancellation it cancels every unfinished band and returns null.
      while (!row_workers[m].isDone ()) {
          try {
              Thread.sleep(1);
          } catch (InterruptedException e) {}
          if (isCancelled ()) {
              for (int p = 0; p < row_workers.length; p++) {
              if (row_workers[p] != null) {
                  if (!row_workers[p].isDone ())
                      row_workers[p].cancel (true);
              }
              row_workers[p] = null;
              }
              loop_int = null;
              row_workers = null;
              return null;
          }
      }
      try {
          
          // get is called only to surface a band's exception. Any failure cancels this worker, and
          // the check after the loop then turns that into a null result.
          Object dummy = row_workers[m].get ();
          row_workers[m] = null;
          dummy = null;
          
      } catch (InterruptedException e) {
          cancel(true);
      } catch (ExecutionException e) { 

          WorkerErrorDialog.showWorkerError (e, new String ("CometBrightnessAnalyserWorker"));
          cancel (true);

      }
      
    catch (CancellationException e) {
        cancel(true);
    }
    }

    if (isCancelled ()) {

      return null;
    }

    for (int p = 0; p < row_workers.length; p++) {
        if (row_workers[p] != null) {
        if (!row_workers[p].isDone ())
          row_workers[p].cancel (true);
        }
        row_workers[p] = null;
    }
    row_workers = null;

    loop_int = null;

    Object [] ret_val;

    // With find, the result is the best sum, its column, its row and its centre pixel minus
    // background. Without find, it is the single count of boxes above 95% of threshold.
    if (find == true) {

      ret_val = new Object[4];

      ret_val[0] = Double.valueOf (bestBrightness);
      ret_val[1] = Integer.valueOf (bestx);
      ret_val[2] = Integer.valueOf (besty);
      ret_val[3] = Double.valueOf (bestx_pixel);

    } else {

        ret_val = new Object[1];

        ret_val[0] = Integer.valueOf (candidate_count);

    }

    Object dummy = null;
    
    return ret_val;

  }

  @Override
  public void done () {

      try {

          // Calling get here lets a failure in runAnalysis reach the error dialog. A cancelled or
          // interrupted run is ignored.
          Object dummy = get ();
          dummy = null;
        
      } catch (InterruptedException e) {

      } catch (ExecutionException e) {

          WorkerErrorDialog.showWorkerError (e, new String ("CometBrightnessAnalyser"));

      }
  
  catch (CancellationException e) {}

      // Releases the image reference once the analysis has ended.
      image = null;

  }

  @Override
  protected Object doInBackground () {

      return runAnalysis ();

  }

}
