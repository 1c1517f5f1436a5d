/*
 * Builds a vignetting model from the panel's select boxes, or reuses the stored one, then shows
 * either the model or the image calibrated with it. The constructor disables the panel controls
 * and stops other workers. doInBackground runs box statistics, model fit, vignette calibration and
 * background neutralization in order, then waits for the preview filter. Each stage goes to an
 * executor or a nested worker and is polled every millisecond so a cancel is passed on. done()
 * runs on the event thread, logs per-channel statistics and the vignette report, updates column
 * statistics and restores the controls.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class VignetteModelWorker extends SwingWorker {
   /**
    * When true, a model is fitted from the select boxes; when false, panel.currentModel is used
    * and no fit runs.
    */
   private boolean recalculate;
   private Object[] imageData;
   /**
    * Forwarded as the final argument of BackgroundModelWorker.
    */
   private int modelOrder;
   
   final CorrectionPanel panel;
   VignetteModelWorker(CorrectionPanel panel, Object[] imageData, int n, boolean recalculate)  {
      this.panel=panel;
      this.imageData=imageData;
      this.modelOrder=n;
      this.recalculate=recalculate;
      // Controls greyed out below remain disabled until done() turns them back on.
      PreviewFilterWorker.refreshViewer(false);
      IntegrationController.cancelWorkers();
      panel.showCorrectedToggle.setEnabled(false);
      panel.showCorrectedToggle.setForeground(Color.LIGHT_GRAY);
      panel.optionBox1.setEnabled(false);
      panel.optionBox1.setForeground(Color.LIGHT_GRAY);
      panel.optionBox2.setEnabled(false);
      panel.optionBox2.setForeground(Color.LIGHT_GRAY);
      panel.optionBox3.setEnabled(false);
      panel.optionBox3.setForeground(Color.LIGHT_GRAY);
   }
   @Override 
   protected Object[] doInBackground() {
      // Math.min keeps values within 0..100, the range SwingWorker.setProgress allows; this call
      // just sets 1.
      setProgress(Math.min(1,100));
      Object[] outputs=null;
      if (recalculate) {
         // Stored in a static panel field; done() closes it and resets the field to null.
         CorrectionPanel.waitPanel=new WaitDialog("Please wait, calculating vignetting model...", AstroPixelProcessor.mainFrame);
         //find model values
         int selections[][]=panel.getSelectionBoxes();
         // Logging goes through invokeLater because logArea is a Swing component and this method
         // runs off the event thread.
         SwingUtilities.invokeLater(new VignetteFetchLogger(this));
         String imageType=AstroPixelProcessor.locationEstimators[1];
         String statistic=AstroPixelProcessor.scaleEstimators[1]; 
         // Measures every select box; the outputs read below give box positions in slot 0 and
         // per-band medians in slot 1.
         LokationAndScaleEstimateWorker bs=new LokationAndScaleEstimateWorker(imageData, null, imageType, statistic, true,-1,-1, -1, true, 0,selections, false);
         IntegrationController.locationScaleExecutor.submit(bs);
         // Polling rather than blocking on get() lets a cancel of this worker be forwarded to bs
         // within about a millisecond.
         while(!bs.isDone()) {
            try {Thread.sleep(1);} catch (InterruptedException ignore){}
            if (isCancelled()) {
               bs.cancel(true);
               bs=null;
               return null;
            }
         }
         // get() is used only to detect failure; results come from getOutputs(). Any failure
         // cancels this worker, so the following check returns null.
         try {bs.get();}
         catch (InterruptedException ignore) {this.cancel(true);}
         catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("LokationAndScaleEstimateWorker"));
            this.cancel(true);
         }
         catch (java.util.concurrent.CancellationException ignore) {this.cancel(true);}
         if (this.isCancelled()) return null;
         Object[] oi=bs.getOutputs();
         bs=null; //attempt to release memory.
         int[][] backgroundLocationInfo=(int[][]) oi[0];
         double[][] medianValues=(double[][]) oi[1];
         oi=null; //attempt to release memory.
         // Arranges the statistics as [band][box][x, y, median]; with 1 band and 9 boxes the array
         // is 1×9×3, and entry [0][8] holds box 8's position and median.
         double[][][] backgroundDoubles=new double[panel.bandCount][selections.length][3];
         for (int i=0; i<panel.bandCount; i++) {
            for (int j=0; j<selections.length; j++) {
               if (this.isCancelled()) return null;
               backgroundDoubles[i][j][0] = backgroundLocationInfo[j][0]; //x value of box;
               backgroundDoubles[i][j][1] = backgroundLocationInfo[j][1]; //y value of box;
               backgroundDoubles[i][j][2] = medianValues[i][j]; //median (background estimate) of box
            }
         }
         medianValues=null; //attempt to release memory.
         backgroundLocationInfo=null; //attempt to release memory.
         selections=null; // attempt to reduce memory load
         if (this.isCancelled()) return null;
         setProgress(Math.min(5,100));
         // BackgroundModelWorker receives an image created compatible with the frame image in
         // imageData[1].
         BufferedImage img=ImageOps.createCompatible(((BufferedImage) imageData[1]), false);
         if (this.isCancelled()) return null;
         setProgress(Math.min(10,100));
         SwingUtilities.invokeLater(new VignetteCalculateLogger(this));
         //create model.
         BackgroundModelWorker bxw=new BackgroundModelWorker(img, backgroundDoubles, true, false, modelOrder); //create vignette model
         // execute() runs the fit on SwingWorker's own thread pool, not on an
         // IntegrationController executor.
         bxw.execute();
         img=null; //attempt to release memory.
         backgroundDoubles=null; //attempt to release memory.
         while (!bxw.isDone()) {
            try {Thread.sleep(1);} catch (InterruptedException e) {return null;}
            // Fit progress 0..100 is mapped to 10..39; 80 % gives 10 + 0.8·29 = 33.2, cast to 33.
            setProgress(Math.min((int) (10+(bxw.getProgress()/100.0)*29),100));
         }
         try {outputs=bxw.get();}
         catch (InterruptedException ignore) {}
         catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("CreateBackgroundModelObject"));
         }
         catch (java.util.concurrent.CancellationException ignore) {}
         bxw=null; //attempt to release memory.
         if (this.isCancelled()) return null;
         setProgress(Math.min(40,100));
      }
      else {
         CorrectionPanel.waitPanel=new WaitDialog("Please wait, using current vignetting model...", AstroPixelProcessor.mainFrame);
         // outputs refers to the stored model array itself, so later writes to it also alter
         // panel.currentModel.
         outputs=panel.currentModel;
      }
      // Selected means the calibrated image is shown; unselected means the model is shown.
      if (this.panel.showCorrectedToggle.isSelected()) {
         // Calibration and neutralization operate on the array from FrameCloner.cloneFrame rather
         // than on imageData directly.
         Object[] outputArray=FrameCloner.cloneFrame(imageData, false);
         if (this.isCancelled()) return null;
         setProgress(Math.min(45,100));
         SwingUtilities.invokeLater(new VignetteDivideLogger(this));
         // The result of get() is discarded; outputArray itself is handed on to the neutralizer.
         VignetteModelCalibrator subtete=new VignetteModelCalibrator(outputs, outputArray);
         IntegrationController.calibratorExecutor.submit(subtete);
         while (!subtete.isDone()) {
            try {Thread.sleep(1);} catch (InterruptedException ignore) {}
            if (isCancelled()) {
               subtete.cancel(true);
               subtete=null;
               return null;
            }
         }
         try {subtete.get();}
         catch (InterruptedException ignore) {this.cancel(true);}
         catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("VignetteModelCalibration"));
            this.cancel(true);
         }
         catch (java.util.concurrent.CancellationException ignore) {this.cancel(true);}
         subtete=null;
         if (this.isCancelled()) return null;
         setProgress(Math.min(55,100));
         SwingUtilities.invokeLater(new NeutralizingBackgroundMessage(this));
         // This neutralizer call gets no background values, unlike the light-pollution path, which
         // passes outputs[5].
         BackgroundNeutralizer bn=new BackgroundNeutralizer(outputArray);
         IntegrationController.backgroundNeutralizerExecutor.submit(bn);
         while (!bn.isDone()) {
            try {Thread.sleep(1);} catch (InterruptedException ignore) {}
            if (isCancelled()) {
               bn.cancel(true);
               bn=null;
               return null;
            }
            // Neutralizer progress 0..100 becomes 55..75; 40 gives 55 + 8 = 63. The maximum is 75,
            // so no clamp is needed.
            setProgress((int) (55+bn.getProgress()*0.2));
         }
         try {outputArray=(Object[]) bn.get();}
         catch (InterruptedException ignore) {this.cancel(true);}
         catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
            this.cancel(true);
         }
         catch (java.util.concurrent.CancellationException ignore) {this.cancel(true);}
         bn=null;
         if (this.isCancelled()) return null;
         setProgress(Math.min(75,100));
         SwingUtilities.invokeLater(new CalibratedImageSendMessage(this));
         // filterDone is static and shared with PreviewFilterWorker; clearing it before
         // showResults makes the final loop wait until it is set again.
         PreviewFilterWorker.filterDone=false;
         //send corrected image data to image viewers
         ImageLoaderTask.showResults(outputArray);
         outputArray=null;//attempt to release memory.
      }
      else { //no corrections applied
         // These writes change the model array, and therefore panel.currentModel when the model
         // was reused.
         outputs[2]=0;
         outputs[16] = new File("current vignetting model");
         outputs[24] = AstroPixelProcessor.frameTypes[5];
         PreviewFilterWorker.filterDone=false;
         //send model to image viewers
         ImageLoaderTask.showResults(outputs);
      }
      // Preview progress 0..100 is mapped to 75..99, with the final call setting 100; an interrupt
      // returns null.
      while (!PreviewFilterWorker.filterDone) {
         try {Thread.sleep(1);} catch (InterruptedException e) {return null;}
         setProgress(Math.min((int) (75+(IntegrationController.previewFilterWorker.getProgress()/100.0)*24),100));
      }
      setProgress(Math.min(100,100));
      // The model outputs are returned, since done() reads its statistics and report from them.
      return outputs;
   }
   @Override
   public void done() {
      double[] bgMed=null;
      try { 
         Object[] outputs=(Object[]) this.get();
         // Model slots: 5 per-channel background, 12 per-channel RMS, 13 model type name, 14
         // per-channel, per-column RMS values, 29 per-channel vignette report lines.
         bgMed=(double[]) outputs[5];
         double[] rms=(double[]) outputs[12];
         String[] whichBackground=(String[]) outputs[13];
         CorrectionPanel.logArea.append("model type: " + whichBackground[0] + System.lineSeparator());
         String[] vignetteReport=(String[]) outputs[29];
         // vignetteReport must hold at least as many entries as rms. Each channel's statistics
         // line is followed by its report line; bg 500 and RMS 10 print RMS/bg = 2 %.
         for (int i=0; i<rms.length; i++) {
            CorrectionPanel.logArea.append("ch = "+(i+1)+" bg = "+ScientificFormat.formatFixedWidth(bgMed[i], 9)+" RMS "+ScientificFormat.formatFixedWidth(rms[i], 9)+" RMS/bg = "+ScientificFormat.formatFixedWidth((rms[i]/bgMed[i])*100, 9)+" %"+System.getProperty("line.separator"));
            CorrectionPanel.logArea.append(vignetteReport[i]+System.lineSeparator());
         }
         CorrectionPanel.logArea.append(System.lineSeparator());
         double[][] rmsValues=(double[][]) outputs[14];
         // Column statistic 8 is recomputed only for a newly fitted model.
         if (recalculate) {
            // Zeroes slot 8 of every column entry before the maximum is taken below.
            for (int j=0; j<IntegrationController.columnStats.size(); j++) {
               IntegrationController.columnStats.get(j)[8]=0;
            }
            // For each channel, the median of the sigma-clipped values and the standard deviation
            // about it give each column's |value − median| / stdDev. Slot 8 keeps the largest over
            // all channels; median 4, stdDev 0.5 and value 3 give 2. rmsValues[i] must not exceed
            // columnStats in length.
            for (int i=0; i<rmsValues.length; i++) {
               double[] clipped=ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], rmsValues[i], 3, 2, 2, true);
               double median=StatisticsUtils.median(clipped, false);
               clipped=null;
               double stdDev=StatisticsUtils.standardDeviation(rmsValues[i], median, false);
               for (int j=0; j<rmsValues[i].length; j++) {
                  double[] currentColumnStats=IntegrationController.columnStats.get(j);
                  double absoluteSigmaDistanceFromMedian=Math.abs((rmsValues[i][j]-median)/stdDev);
                  if (absoluteSigmaDistanceFromMedian>currentColumnStats[8]) currentColumnStats[8]=absoluteSigmaDistanceFromMedian;
                  currentColumnStats=null;
               }
            }
         }
         rmsValues=null;
         // The OpenGL canvas is used only when active and available; otherwise the image panel
         // repaints.
         if ((AstroPixelProcessor.openGlViewerActive)&&(AstroPixelProcessor.openGlAvailable)) IntegrationController.imageCanvas.display();
         else IntegrationController.imagePanel.repaint();
         outputs=null;
         bgMed=null;
         rms=null;
         whichBackground=null;
         rmsValues=null;
      } catch (InterruptedException e) {
          } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("CreateVignettModelAndShowResultTask"));
      } catch (java.util.concurrent.CancellationException e) {}
      // Resetting the shared field lets the next run register a new dialog.
      if (CorrectionPanel.waitPanel!=null) {
         CorrectionPanel.waitPanel.close();
         CorrectionPanel.waitPanel=null;
      }
      panel.showCorrectedToggle.setEnabled(true);
      // The toggle's text and colours indicate whether the calibrated image or the model is on
      // screen.
      if (panel.showCorrectedToggle.isSelected()) {
         panel.showCorrectedToggle.setText("SHOW CORRECTED IMAGE");
         panel.showCorrectedToggle.setForeground(Color.WHITE);
         panel.showCorrectedToggle.setBackground(new Color(25,100,25));
      }
      else {
         panel.showCorrectedToggle.setText("SHOW CORRECTION MODEL");
         panel.showCorrectedToggle.setForeground(new Color(25,100,25));
         panel.showCorrectedToggle.setBackground(Color.WHITE);
      }
      panel.optionBox1.setEnabled(true);
      panel.optionBox1.setForeground(Color.BLACK);
      panel.optionBox2.setEnabled(true);
      panel.optionBox2.setForeground(Color.BLACK);
      panel.optionBox3.setEnabled(true);
      panel.optionBox3.setForeground(Color.BLACK);
      imageData=null;
      // When a model label exists, it is shown in the status label in the highlight colour.
      if (panel.modelLabelText!=null) {
         panel.statusLabel.setText(panel.modelLabelText);
         panel.statusLabel.setForeground(panel.highlightColor);
      }
      System.gc();
   }
}
