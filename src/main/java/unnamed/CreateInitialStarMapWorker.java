/*
 * Runs the initial star detection for one StarAnalyzer on a background thread as three stages in a
 * fixed order: flattening the luminance, estimating the noise level from the flattened image, then
 * marking pixels in parallel row bands. Each stage runs as its own worker on a shared executor.
 * This thread polls that worker every millisecond, so cancelling it also cancels whichever stage
 * is running. The stages pass data through StarAnalyzer's static arrays (luminance, scratchBuffer,
 * modelBuffer, cellMask) and the instance's peakScale, so every read depends on the stage before
 * it having finished.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Builds StarAnalyzer.cellMask. It flattens the background into StarAnalyzer.modelBuffer, estimates the noise
 * level from that, and marks as star (255) every inner pixel whose flattened value is above the
 * threshold.
 */
public class CreateInitialStarMapWorker extends SwingWorker
{
   
   /**
    * When useScale is true, scaleFactor replaces the default multiplier of 3 applied to peakScale
    * in the threshold.
    */
   private boolean useScale;
   private float scaleFactor;
   
   /**
    * Supplies the label, width, height, edgeMargin, maxValue and pixelCount, and receives
    * peakScale from the noise stage.
    */
   final StarAnalyzer instance;
   
   public CreateInitialStarMapWorker(StarAnalyzer instance, boolean useScale, float scaleFactor)
   {
      this.instance = instance;
      this.useScale = useScale;
      this.scaleFactor = scaleFactor;
   }
   
   @Override
   protected Object doInBackground()
   {
      // createStarMap always returns null, so success, cancellation or failure shows only through
      // get() in done().
      return createStarMap();
   }
   
   protected Void createStarMap()
   {
      int i, j;
      float threshold = 0f;
      
      FlatLuminanceWorker flw;
      
      ConsolePanel.writeLine("3) ANALYSE STARS: " + instance.label + ": creating star map...");
      
      // create current background luminosity
      
      flw = new FlatLuminanceWorker(StarAnalyzer.luminance, StarAnalyzer.scratchBuffer,
         StarAnalyzer.modelBuffer, instance.width, instance.height, instance.maxValue);
      
      // The task is submitted to flatExecutor rather than executed here, so this thread polls
      // isDone every millisecond and checks its own cancellation between polls.
      IntegrationController.flatExecutor.submit(flw);
      
      while (flw.isDone() == false)
      {
         try
         {
            Thread.sleep(1);
         }
         catch (InterruptedException ignore1)
         {
         }
         
         if (this.isCancelled() == true)
         {
            // Cancelling this worker cancels the flattening task too, so it stops running once its
            // result is no longer wanted.
            flw.cancel(true);
            flw = null;
            
            return null;
         }
      }
      
      try
      {
         // modelBuffer receives the flattened luminance. Both the noise estimate and the mask
         // workers read this array.
         StarAnalyzer.modelBuffer = flw.get();
      }
      catch (InterruptedException e)
      {
         // if task was interrupted, terminate background task thread
         this.cancel(true);
      }
      catch (ExecutionException e)
      {
         // A failed stage shows its error and cancels this worker, and the isCancelled check after
         // each stage then returns null before the next stage starts.
         WorkerErrorDialog.showWorkerError(e, "MakeFlatLuminanceFloat");
         // if execution exception occurred, terminate background task thread
         this.cancel(true);
      }
      catch (CancellationException e)
      {
         this.cancel(true);
      }
      
      flw = null;
      
      if (this.isCancelled() == true)
         return null;
      
      // calculate estimate Gaussian noise
      
      GaussianNoiseWorker gnw = new GaussianNoiseWorker(null, StarAnalyzer.modelBuffer,
         instance.width, instance.height, 32, true);
      
      // The noise estimate reads the modelBuffer just assigned from the flattening result, which
      // is why the two stages run strictly one after the other.
      IntegrationController.noiseExecutor.submit(gnw);
      
      while (gnw.isDone() == false)
      {
         try
         {
            Thread.sleep(1);
         }
         catch (InterruptedException ignore1)
         {
         }
         
         if (this.isCancelled() == true)
         {
            gnw.cancel(true);
            gnw = null;
            
            return null;
         }
      }
      
      Object[] garr = null;
      
      try
      {
         garr = (Object[])gnw.get();
      }
      catch (InterruptedException e)
      {
         // if task was interrupted, terminate background task thread
         this.cancel(true);
      }
      catch (ExecutionException e)
      {
         WorkerErrorDialog.showWorkerError(e, "MultiResolutionSupportGaussianNoiseEstimateWorker");
         // if execution exception occurred, terminate background task thread
         this.cancel(true);
      }
      catch (CancellationException e)
      {
         this.cancel(true);
      }
      
      gnw = null;
      
      if (this.isCancelled() == true)
         return null;
      
      // The noise result is read as an Object[] whose first entry is a float[]; the first value of
      // that array becomes peakScale, the noise level used for the threshold.
      float[] arr = (float[])garr[0];
      instance.peakScale = arr[0];
      garr = null;
      arr = null;
      
      // set threshold
      
      threshold = 0f + 3f * instance.peakScale;
      
      // Threshold example: with peakScale 0.002 the default is 3 * 0.002 = 0.006; with useScale
      // set and scaleFactor 5 it becomes 5 * 0.002 = 0.01.
      if (useScale == true)
      {
         threshold = 0f + scaleFactor * instance.peakScale;
      }
      
      // define multiple threads
      
      int nrChunks = AstroPixelProcessor.threadCount;
      int div = instance.height - 2 * instance.edgeMargin / nrChunks + 1;
      
      // Each chunk holds a start row (inclusive) and an end row (exclusive) for one
      // CreateStarMapWorker.
      int[][] chunks = new int[nrChunks][2];
      
      for (i = 0; i < nrChunks; i++)
      {
         chunks[i][0] = instance.edgeMargin + i * div;
         chunks[i][1] = instance.edgeMargin + i * div + div;
         
         // Both bounds are clamped so no chunk reaches into the bottom edgeMargin rows: with
         // height 100 and edgeMargin 8, a start is at most 91 and an end at most 92.
         if (chunks[i][0] > instance.height - instance.edgeMargin - 1)
            chunks[i][0] = instance.height - instance.edgeMargin - 1;
         
         if (chunks[i][1] > instance.height - instance.edgeMargin)
            chunks[i][1] = instance.height - instance.edgeMargin;
      }
      
      for (i = 0; i < instance.pixelCount; i++)
      {
         // Chunk workers only ever write 255, so the whole mask is reset to 0 first; without this,
         // marks left from an earlier run would remain.
         StarAnalyzer.cellMask[i] = 0;
      }
      
      CreateStarMapWorker[] unit = new CreateStarMapWorker[nrChunks];
      
      for (i = 0; i < nrChunks; i++)
      {
         // All chunks share the same modelBuffer and threshold and write only the value 255, so
         // concurrent writes to cellMask never disagree.
         unit[i] = new CreateStarMapWorker(instance, chunks[i][0], chunks[i][1],
            instance.width, StarAnalyzer.modelBuffer, threshold);
         
         // All chunks run at the same time on the shared worker pool and write straight into
         // StarAnalyzer.cellMask.
         AstroPixelProcessor.executorB.submit(unit[i]);
      }
      
      chunks = null;
      
      // wait for all threads to finish
      
      for (i = 0; i < nrChunks; i++)
      {
         // Workers are joined in index order; each is polled until done before its get() reads the
         // outcome.
         while (unit[i].isDone() == false)
         {
            try
            {
               Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
               // An interrupt while waiting cancels every chunk still held and returns null at
               // once.
               for (j = 0; j < unit.length; j++)
               {
                  if (unit[j] != null)
                  {
                     unit[j].cancel(true);
                     unit[j] = null;
                  }
               }
               
               unit = null;
               
               return null;
            }
         }
         
         try
         {
            unit[i].get();
            // A slot is cleared only after a successful get(), so after a failure the cleanup
            // below still reaches this chunk and every later one.
            unit[i] = null;
         }
         catch (InterruptedException e)
         {
            // if task was interrupted, terminate background task thread
            this.cancel(true);
         }
         catch (ExecutionException e)
         {
            WorkerErrorDialog.showWorkerError(e, "CreateStarMapWorker");
            // if execution exception occurred, terminate background task thread
            this.cancel(true);
         }
         catch (CancellationException e)
         {
            this.cancel(true);
         }
         
         if (this.isCancelled() == true)
         {
            for (j = 0; j < unit.length; j++)
            {
               if (unit[j] != null)
               {
                  unit[j].cancel(true);
                  unit[j] = null;
               }
            }
            
            unit = null;
            
            return null;
         }
      }
      
      // Catches a cancellation that arrives after the last chunk has been joined.
      if (this.isCancelled() == true)
      {
         for (j = 0; j < unit.length; j++)
         {
            if (unit[j] != null)
            {
               unit[j].cancel(true);
               unit[j] = null;
            }
         }
         
         unit = null;
         
         return null;
      }
      
      return null;
   }
   
   @Override
   public void done()
   {
      try
      {
         // get() rethrows the outcome: nothing on success, CancellationException after any cancel,
         // ExecutionException for an uncaught error; each case is logged with the analyzer's
         // label.
         this.get();
         
         ConsolePanel.writeLine("3) ANALYSE STARS: " + instance.label + ": star map created successfully");
      }
      catch (InterruptedException e)
      {
         ConsolePanel.writeLine("3) ANALYSE STARS: " + instance.label +
            ": star map creation was interrupted");
      }
      catch (ExecutionException e)
      {
         ConsolePanel.writeLine("3) ANALYSE STARS: " + instance.label +
            ": star map creation encountered an execution exception");
         WorkerErrorDialog.showWorkerError(e, "CreateInitialStarMapWorker");
      }
      catch (CancellationException e)
      {
         ConsolePanel.writeLine("3) ANALYSE STARS: " + instance.label +
            ": star map creation was cancelled");
      }
   }
   
}
