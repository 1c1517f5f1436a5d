/*
 * Clones an image set, can run a BackgroundNeutralizer on the clone, and sends the result to the
 * viewer through ImageLoaderTask.showResults while a wait dialog is shown. The constructor
 * refreshes the viewer and cancels other workers. neutralizeBackground submits the neutralizer to
 * its executor and polls it every millisecond. After sending the result it waits for
 * PreviewFilterWorker.filterDone. done closes the dialog and requests garbage collection.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class NeutralizeBackgroundOfImageAndSendToViewerWorker
extends SwingWorker
{ private Object[] images;
  /**
   * When false, the clone is sent to the viewer unchanged and no neutralizer is created.
   */
  private boolean neutralizeFlag;
  final CorrectionPanel owner;

  NeutralizeBackgroundOfImageAndSendToViewerWorker
  (final CorrectionPanel owner, 
   Object[] images, 
   boolean neutralizeFlag) 
  { super();
    this.owner = owner;

    this.images = images;
    this.neutralizeFlag = neutralizeFlag;

    PreviewFilterWorker.refreshViewer(false);
    IntegrationController.
      cancelWorkers(); }

  protected Void neutralizeBackground() 
  { CorrectionPanel.waitPanel = 
    new WaitDialog
    ("Please wait, neutralizing "+
     "background of image...", AstroPixelProcessor.mainFrame); 
    PreviewFilterWorker.filterDone = false;
    Object[] channels = 
    FrameCloner.cloneFrame(images, false);
    // The source images are released once they are cloned; only the clone is used after this
    // point.
    images = null;
    if (neutralizeFlag)
    { BackgroundNeutralizer backgroundNeutralizer = 
      new BackgroundNeutralizer(channels);
      IntegrationController.backgroundNeutralizerExecutor.
      submit(backgroundNeutralizer);
      // Polling lets a cancel of this worker reach the neutralizer. An interrupt during the sleep
      // is ignored and the loop goes on.
      while (!backgroundNeutralizer.isDone())
      { try
        { Thread.sleep(1); }
        catch (InterruptedException e)
        {;}
        if (this.isCancelled())                               
        { backgroundNeutralizer.cancel(true);
          backgroundNeutralizer = null;
          return null; }}
      // Interruption, failure or cancellation of the neutralizer cancels this worker, so the check
      // below returns before anything reaches the viewer. A failure is also shown in an error
      // dialog.
      try
      { channels = 
        (Object[])backgroundNeutralizer.get(); }
      catch (InterruptedException e)
      { this.cancel(true); }
      catch (ExecutionException e)
      { WorkerErrorDialog.showWorkerError
        (e, new String
           ("BackgroundNeutralizerWorker"));
        this.cancel(true); }
      catch (CancellationException e)
      { this.cancel(true); }
      backgroundNeutralizer = null;
      if (this.isCancelled())
      { return null; }}
    ImageLoaderTask.showResults(channels);

    channels = null;
    while (!PreviewFilterWorker.filterDone)
    { try
      { Thread.sleep(1); }
      catch (InterruptedException e)
      { return null; }}
    return null; }

  @Override
  public void done()
  { try
    { get(); }
    catch (InterruptedException e)
    {;}
    catch (ExecutionException e)
    { WorkerErrorDialog.showWorkerError
      (e, new String
         ("NeutralizeBackgroundOfImageAndSendToViewerTask")); }
    catch (CancellationException e)
    {;}
    if (CorrectionPanel.
          waitPanel != 
        null)
    { CorrectionPanel.waitPanel.close();
      CorrectionPanel.waitPanel = null; }
    images = null;
    System.gc(); }

  @Override
  protected Object doInBackground() 
  { return neutralizeBackground(); }}
