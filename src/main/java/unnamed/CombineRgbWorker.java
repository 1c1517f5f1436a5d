/*
 * Runs one colour-combine session as a SwingWorker. The constructor runs on the creating thread,
 * locks the UI, detaches table selection and clears the viewer. The background step then builds a
 * ColorMixer on the event thread and waits for it to report finished. done() reports an error or a
 * cancellation, refreshes the viewer and re-enables the controls.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

class CombineRgbWorker extends SwingWorker
{
    final CombineRgbActionListener listener;
    
    CombineRgbWorker(CombineRgbActionListener listener)
    {
        super();
        this.listener = listener;
        IntegrationController.setControlsEnabled(false, false, false, true, false);
        // The selection listener is detached before the selected row is cleared, so clearing the
        // row does not trigger the selection handler.
        IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
        int row = IntegrationController.frameTable.getSelectedRow();
        if(row != -1) { IntegrationController.frameTable.removeRowSelectionInterval(row, row); }
        IntegrationController.processingActive = true;
        // Which viewer is reset depends on whether the OpenGL viewer is both active and available.
        if(AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) { IntegrationController.imageCanvas.refresh(); } else { IntegrationController.imagePanel.clear(); }
    }
    
      protected Object[] combineInBackground()
      {
          // The mixer is a Swing component, so it is built on the event thread, and the background
          // thread only polls it.
          PreviewFilterWorker.onEventThread(() -> listener.processor = new ColorMixer());
          // Polls every 10 ms. An interrupt is ignored, so the loop ends only when the mixer sets
          // finished.
          while(!listener.processor.finished) { try { Thread.sleep(10); } catch (InterruptedException ex) { ; } }
          listener.processor = null;
          return null;
      }
      
      @Override
      public void done()
      {
          // get() rethrows any failure from the background step. A worker error is shown in a
          // dialog, and a cancellation clears the viewer and schedules a relayout for whichever
          // viewer is active.
          try { get(); } catch (InterruptedException ignore) { } catch (java.util.concurrent.ExecutionException e)
          {
              WorkerErrorDialog.showWorkerError(e, new String("CombineRGBActionListener"));
          } catch (java.util.concurrent.CancellationException e)
          {
              IntegrationController.clearViewer();
              if(AstroPixelProcessor.openGlViewerActive) { ChartLayoutManager.relayout(true); } else { LayoutResizeListener.scheduleRefresh(true); }
          }
          
          // These steps run after every outcome, including success, error and cancellation.
          PreviewFilterWorker.refreshViewer(true);
          IntegrationController.setControlsEnabled(true, false, false, true, false);
      }

      @Override
      protected Object doInBackground()
      {
          return combineInBackground();
      }
}
