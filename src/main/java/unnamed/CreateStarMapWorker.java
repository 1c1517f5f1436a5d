/*
 * Marks candidate star pixels for one band of rows. Each pixel in rows startRow up to endRow,
 * excluding edgeMargin columns on both sides, whose luminance is strictly above threshold gets 255
 * in the shared StarAnalyzer.cellMask. The worker never writes 0, so the caller must clear the
 * mask first.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CreateStarMapWorker extends SwingWorker
{
   
   private int startRow;
   private int endRow;
   
   private float[] luminance;
   
   private float threshold;
   private int width;
   
   final StarAnalyzer instance;
   
   public CreateStarMapWorker(StarAnalyzer instance, int startRow, int endRow, int width,
      float[] luminance, float threshold)
   {
      this.instance = instance;
      
      this.startRow = startRow;
      this.endRow = endRow;
      this.luminance = luminance;
      this.threshold = threshold;
      this.width = width;
   }
   
   @Override
   protected Object doInBackground()
   {
      return markStars();
   }
   
   protected Void markStars()
   {
      for (int j = startRow; j < endRow; j++)
      {
         int yOffset = width * j;
         
         for (int i = instance.edgeMargin; i < width - instance.edgeMargin; i++)
         {
            int index = i + yOffset;
            
            // The comparison is strict: with threshold 0.006, a value of 0.006 stays unmarked
            // while 0.0061 is set to 255.
            if (luminance[index] > threshold)
            {
               StarAnalyzer.cellMask[index] = 255;
            }
         }
         
         // Cancellation is checked once per finished row, so a cancelled band stops at a row
         // boundary.
         if (this.isCancelled() == true)
            return null;
      }
      
      return null;
   }
   
   @Override
   public void done()
   {
      try
      {
         this.get();
      }
      catch (InterruptedException e)
      {
         // do nothing
      }
      catch (ExecutionException e)
      {
         WorkerErrorDialog.showWorkerError(e, "CreateStarMapWorker");
      }
      catch (CancellationException e)
      {
         // do nothing
      }
      
      // Drops this worker's reference to the shared luminance array on every outcome.
      luminance = null;
   }
   
}
