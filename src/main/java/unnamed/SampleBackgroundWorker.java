/*
 * Measures the background level and scale of each channel inside the owner panel's sample regions,
 * then logs one line per channel. analyzeBackground shows a wait dialog and runs a
 * LokationAndScaleEstimateWorker on the location-scale executor, using the estimator names at
 * index 1. It polls that worker every millisecond so a cancel reaches it. Log lines go through the
 * shared CorrectionPanel.statusText and are appended on the event thread. done closes the dialog
 * and, if one is set, shows the owner's background message.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class SampleBackgroundWorker
extends SwingWorker
{ private Object[] images;
  final CorrectionPanel owner;

  SampleBackgroundWorker
  (final CorrectionPanel owner, 
   Object[] images, 
   int mapSize) 
  { super();
    this.owner = owner;

    this.images = images; }

  protected Object[]
  analyzeBackground() 
  { CorrectionPanel.waitPanel = 
    new WaitDialog
    ("Please wait, analyzing background of "+
     "image...", AstroPixelProcessor.mainFrame);
    // Progress moves through 1, 10, 75 and 100 as the steps pass: sampling, estimating, logging
    // and building the result.
    setProgress(Math.min(1, 100));
    int[][] sampleRegions = 
    owner.
    getSampleRegions();
    SwingUtilities.invokeLater
    (new SampleBackgroundStatusMessage
         (this));

    if (isCancelled()) { return null; }
    setProgress(Math.min(10, 100));
    String name = 
    AstroPixelProcessor.locationEstimators
      [1];
    String suffix = 
    AstroPixelProcessor.scaleEstimators
      [1];
    LokationAndScaleEstimateWorker scaleEstimateWorker = 
    new LokationAndScaleEstimateWorker
    (images, null, name, suffix, 
     false, -1, -1, -1, false, 0, 
     sampleRegions, false);
    IntegrationController.
       locationScaleExecutor.
    submit(scaleEstimateWorker);

    while (!scaleEstimateWorker.isDone())
    { try
      { Thread.sleep(1); }
      catch (InterruptedException e)
      {;}
      // An interrupt during the sleep is ignored; only a cancel of this worker stops the estimate
      // worker and ends the analysis.
      if (this.isCancelled())
      { scaleEstimateWorker.cancel(true);
        scaleEstimateWorker = null;
        return null; }}
    double[][] estimate = null;
    // Interruption, failure or cancellation of the estimate cancels this worker, so the check
    // below returns null before the estimate array is used.
    try
    { estimate = 
      (double[][])scaleEstimateWorker.get(); }
    catch (InterruptedException e)
    { this.cancel(true); }
    catch (ExecutionException e)
    { WorkerErrorDialog.showWorkerError
      (e, new String
         ("LokationAndScaleEstimateWorker"));
      this.cancel(true); }
    catch (CancellationException e)
    { this.cancel(true); }
    name = suffix = null;
    scaleEstimateWorker = null;
    if (this.isCancelled())
    { return null; }
    // Row 0 of the estimate holds the background of each channel and row 1 holds the scales, in
    // channel order.
    double[] backgrounds = estimate[0];
    double[] scales = estimate[1];
    estimate = null;
    if (this.isCancelled())
    { return null; }
    setProgress(Math.min(75, 100));
    // The data type of images[1] picks the number format for every channel.
    int dataType = ((BufferedImage)images[1]).
                   getRaster().
                   getDataBuffer().
                   getDataType();
    // Float or double data with a background below 1 uses highFormat and scaleFormat; anything
    // else uses valueFormat for both values. For example, float data with background 0.0123 takes
    // the first branch, while integer data, or float data with background 1.5, takes the second.
    for (int i=0; i<backgrounds.length; i++)
    { if ((dataType == DataBuffer.TYPE_FLOAT |
           dataType == DataBuffer.TYPE_DOUBLE) & 
          backgrounds[i]<1.)
      { CorrectionPanel.statusText = 
        "ch "+(i+1)+" bg "+
        AstroPixelProcessor.highFormat.format
        (backgrounds[i])+
        " scale "+ 
        AstroPixelProcessor.scaleFormat.format
        (scales[i])+System.lineSeparator();
        // Each message object copies statusText when it is created here. The line it appends is
        // therefore this one, even if the loop has already written the next line.
        SwingUtilities.invokeLater
        (new SampleBackgroundAppendMessage
             (this)); }
      else
      { CorrectionPanel.statusText = 
        "ch "+(i+1)+" bg "+
        AstroPixelProcessor.valueFormat.format
        (backgrounds[i])+
        " scale "+ 
        AstroPixelProcessor.valueFormat.format
        (scales[i])+System.lineSeparator();
        SwingUtilities.invokeLater
        (new SampleBackgroundAppendMessageB
             (this)); }}
    if (this.isCancelled())                               
    { return null; }
    setProgress(Math.min(100, 100));

    // Result layout: index 0 holds the backgrounds, index 1 the scales, and index 2 the regions
    // they were sampled from.
    Object[] results = new Object[3];
    results[0] = backgrounds;
    results[1] = scales;
    results[2] = sampleRegions;
    backgrounds = scales = null;
    sampleRegions = null;
    return results; }

  @Override
  public void done()
  { try
    { get(); }
    catch (InterruptedException e)
    {;}
    catch (ExecutionException e)
    { WorkerErrorDialog.showWorkerError
      (e, new String
         ("SampleBackgroundTask")); }
    catch (CancellationException e)
    {;}
    // Closing the dialog here also covers the failure and cancel paths, where analyzeBackground
    // returned early.
    if (CorrectionPanel.
          waitPanel != 
        null)
    { CorrectionPanel.waitPanel.close();
      CorrectionPanel.waitPanel = null; }
    images = null;
    // The owner's background label gets its message and label color only when backgroundMessage is
    // set; otherwise it is left as it was.
    if (owner.backgroundMessage != 
        null)
    { owner.
      backgroundLabel.setText
      (owner.backgroundMessage);
      owner.backgroundLabel.
      setForeground(owner.labelColor); 
    }
    System.gc(); }

  @Override
  protected Object doInBackground() 
  { return analyzeBackground(); }}
