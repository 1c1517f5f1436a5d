/*
 * Clones an image set in the background and passes the copy to ImageLoaderTask.showResults while a
 * wait dialog is shown. The constructor refreshes the viewer and cancels other workers before this
 * worker starts. cloneImage clears PreviewFilterWorker.filterDone and then polls it every
 * millisecond until it is set again. done closes the dialog, drops the images and requests garbage
 * collection.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class MakeCloneOfImageAndSendToViewerWorker
extends SwingWorker
{ private Object[] images;
  final CorrectionPanel owner;

  MakeCloneOfImageAndSendToViewerWorker
  (final CorrectionPanel owner, 
   Object[] images) 
  { super();
    this.owner = owner;

    this.images = images;

    PreviewFilterWorker.refreshViewer(false);
    IntegrationController.
      cancelWorkers(); }

  protected Void cloneImage() 
  { CorrectionPanel.waitPanel = 
    new WaitDialog
    ("Please wait, cloning "+
     "image...", AstroPixelProcessor.mainFrame); 
    PreviewFilterWorker.filterDone = false;
    ImageLoaderTask.showResults
    (FrameCloner.cloneFrame(images, false));
    // If filterDone is never set again, the loop only ends when the thread is interrupted.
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
         ("MakeCloneOfImageAndSendToViewerTask")); }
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
  { return cloneImage(); }}
