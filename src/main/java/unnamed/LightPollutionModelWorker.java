/*
 * Builds a light-pollution model from the panel's select boxes, or reuses the stored one, then
 * shows either the model or the image with the model applied. The constructor greys out the panel
 * controls and stops other workers. doInBackground runs the stages in a fixed order: box
 * statistics, model fit, model calibration, background neutralization, then waiting for the
 * preview filter. It hands each stage to an executor or a nested worker and polls it every
 * millisecond so cancellation is noticed. done() runs on the event thread, logs per-channel
 * statistics, updates the column statistics and turns the controls back on.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class LightPollutionModelWorker extends SwingWorker {
   /**
    * True fits a new model from the select boxes; false reuses panel.currentModel and skips the
    * fit.
    */
   private boolean recalculate;
   private Object[] imageData;
   /**
    * Passed unchanged as the last argument of BackgroundModelWorker.
    */
   private int modelOrder;
   
   final CorrectionPanel panel;
   LightPollutionModelWorker(CorrectionPanel panel, Object[] imageData, int n, boolean recalculate)  {
      this.panel=panel;
      this.imageData=imageData;
      this.modelOrder=n;
      this.recalculate=recalculate;
      // The controls disabled below stay off for the whole run; done() is the only place that
      // re-enables them.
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
      // Math.min keeps each value within 0..100, the range SwingWorker.setProgress accepts; here
      // it simply yields 1.
      setProgress(Math.min(1,100));
      Object[] outputs=null;
      if (recalculate) {
         // Kept in a static field shared with the panel; done() closes it and sets it back to
         // null.
         CorrectionPanel.waitPanel=new WaitDialog("Please wait, calculating light pollution model...", AstroPixelProcessor.mainFrame);
         //find background values
         int selections[][]=panel.getSelectionBoxes();
         // Log updates are posted with invokeLater because logArea is a Swing component and this
         // code runs on a worker thread.
         SwingUtilities.invokeLater(new LightPollutionFetchLogger(this));
         String imageType=AstroPixelProcessor.locationEstimators[1];
         String statistic=AstroPixelProcessor.scaleEstimators[1]; 
         // Measures each select box; the outputs read below carry box positions in slot 0 and
         // per-band box medians in slot 1.
         LokationAndScaleEstimateWorker bs=new LokationAndScaleEstimateWorker(imageData, null, imageType,statistic, true,-1,-1, -1, true, 0,selections, false);
         IntegrationController.locationScaleExecutor.submit(bs);
         // Polling instead of a blocking get() lets a cancel of this worker be seen within about a
         // millisecond and passed on to bs with cancel(true).
         while(!bs.isDone()) {
            try {Thread.sleep(1);} catch (InterruptedException ignore){}
            if (isCancelled()) {
               bs.cancel(true);
               bs=null;
               return null;
            }
         }
         // get() is called only to surface failure, because results are read through getOutputs().
         // Any failure cancels this worker, so the check below returns null.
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
         // Packs the statistics as [band][box][x, y, median] for the model fitter; with 3 bands
         // and 10 boxes the array is 3×10×3, and entry [2][4] holds box 4's x and y and its band-2
         // median.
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
         SwingUtilities.invokeLater(new LightPollutionCalculateLogger(this));
         //create background model.
         BackgroundModelWorker bxw=new BackgroundModelWorker(img, backgroundDoubles, false, true, modelOrder); //create background model
         // execute() runs the fit on SwingWorker's own thread pool, unlike the other stages, which
         // go to IntegrationController executors.
         bxw.execute();
         img=null; //attempt to release memory.
         backgroundDoubles=null; //attempt to release memory.
         while (!bxw.isDone()) {
            try {Thread.sleep(1);} catch (InterruptedException e) {return null;}
            // Maps the fit's 0..100 progress onto 10..39; at 50 % the value is 10 + 0.5·29 = 24.5,
            // cast to 24.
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
         CorrectionPanel.waitPanel=new WaitDialog("Please wait, using current light pollution model...", AstroPixelProcessor.mainFrame);
         // outputs now refers to the stored model array itself, so writes to outputs further down
         // change panel.currentModel as well.
         outputs=panel.currentModel;
      }
      // The toggle chooses the path: selected shows the corrected image, otherwise the model
      // itself is shown.
      if (this.panel.showCorrectedToggle.isSelected()) {
         // The calibrator and neutralizer work on the array returned by FrameCloner.cloneFrame,
         // not on imageData directly.
         Object[] outputArray=FrameCloner.cloneFrame(imageData, false);
         if (this.isCancelled()) return null;
         setProgress(Math.min(45,100));
         SwingUtilities.invokeLater(new LightPollutionSubtractLogger(this));
         // The calibrator's get() result is discarded; outputArray itself is what goes on to the
         // neutralizer.
         LightPollutionModelCalibrator subtete=new LightPollutionModelCalibrator(outputs, outputArray);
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
            WorkerErrorDialog.showWorkerError(ee, new String("LightPollutionModelCalibration"));
            this.cancel(true);
         }
         catch (java.util.concurrent.CancellationException ignore) {this.cancel(true);}
         subtete=null;
         if (this.isCancelled()) return null;
         setProgress(Math.min(55,100));
         if (this.isCancelled()) return null;
         setProgress(Math.min(60,100));
         SwingUtilities.invokeLater(new LightPollutionCalibrateLogger(this));
         // outputs[5] holds the per-channel background values that done() later logs as bg.
         BackgroundNeutralizer bn=new BackgroundNeutralizer(outputArray, (double[]) outputs[5]);
         IntegrationController.backgroundNeutralizerExecutor.submit(bn);
         while (!bn.isDone()) {
            try {Thread.sleep(1);} catch (InterruptedException ignore) {}
            if (isCancelled()) {
               bn.cancel(true);
               bn=null;
               return null;
            }
         }
         // On success, outputArray is replaced by the array the neutralizer returns.
         try {outputArray=(Object[]) bn.get();}
         catch (InterruptedException ignore) {this.cancel(true);}
         catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("BackGroundCalibraterWorker"));
            this.cancel(true);
         }
         catch (java.util.concurrent.CancellationException ignore) {this.cancel(true);}
         bn=null;
         outputArray[30]=outputArray[28];
         if (this.isCancelled()) return null;
         setProgress(Math.min(75,100));
         SwingUtilities.invokeLater(new LightPollutionSendLogger(this));
         // The flag is static and shared with PreviewFilterWorker; it is cleared before
         // showResults so the loop at the end waits until it becomes true again.
         PreviewFilterWorker.filterDone=false;
         //send corrected image data to image viewers
         ImageLoaderTask.showResults(outputArray);
         outputArray=null;//attempt to release memory.
      }
      else { //no corrections applied
         // These writes go into the model array, so when it came from panel.currentModel they also
         // change the stored model.
         outputs[2]=0;
         outputs[16] = new File("current light pollution model");
         outputs[24] = AstroPixelProcessor.frameTypes[5];
         PreviewFilterWorker.filterDone=false;
         //send model to image viewers
         ImageLoaderTask.showResults(outputs);
      }
      // Maps preview-filter progress 0..100 onto 75..99; at 100 the value is 75 + 24 = 99, and the
      // final call raises it to 100. An interrupt ends the run with a null result.
      while (!PreviewFilterWorker.filterDone) {
         try {Thread.sleep(1);} catch (InterruptedException e) {return null;}
         setProgress(Math.min((int) (75+(IntegrationController.previewFilterWorker.getProgress()/100.0)*24),100));
      }
      setProgress(Math.min(100,100));
      // Returns the model outputs, not the corrected frame, because done() reads its statistics
      // from them.
      return outputs;
   }
   @Override
   public void done() {
      double[] bgMed=null;
      try { 
         Object[] outputs=(Object[]) this.get();
         // The model array holds per-channel background values in slot 5, per-channel RMS in 12,
         // the model type name in 13 and per-channel, per-column RMS values in 14.
         bgMed=(double[]) outputs[5];
         double[] rms=(double[]) outputs[12];
         String[] whichBackground=(String[]) outputs[13];
         CorrectionPanel.logArea.append("model type: " + whichBackground[0] + System.lineSeparator());
         for (int i=0; i<rms.length; i++) {
            // RMS/bg is given as a percentage; bg 200 and RMS 4 print as 2 %.
            CorrectionPanel.logArea.append("ch = "+(i+1)+" bg = "+ScientificFormat.formatFixedWidth(bgMed[i], 9)+" RMS "+ScientificFormat.formatFixedWidth(rms[i], 9)+" RMS/bg = "+ScientificFormat.formatFixedWidth((rms[i]/bgMed[i])*100, 9)+" %"+System.getProperty("line.separator"));
         }
         double[][] rmsValues=(double[][]) outputs[14];
         // Only a freshly fitted model updates column statistic 8; a reused model leaves it as it
         // was.
         if (recalculate) {
            // Resets slot 8 of every column entry so the maximum search below starts from zero.
            for (int j=0; j<IntegrationController.columnStats.size(); j++) {
               IntegrationController.columnStats.get(j)[8]=0;
            }
            // Per channel, the median comes from sigma-clipped values and the standard deviation
            // is taken over all values about that median. Slot 8 keeps each column's largest
            // |value − median| / stdDev over all channels; median 10, stdDev 2 and value 16 give
            // 3. rmsValues[i] must not be longer than columnStats.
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
         // The OpenGL canvas is redrawn only when it is both active and available; otherwise the
         // image panel is repainted.
         if ((AstroPixelProcessor.openGlViewerActive)&&(AstroPixelProcessor.openGlAvailable)) IntegrationController.imageCanvas.display();
         else IntegrationController.imagePanel.repaint();
         outputs=null;
         bgMed=null;
         rms=null;
         whichBackground=null;
         rmsValues=null;
      } catch (InterruptedException e) {
          } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("CreateLightPollutionModelAndShowResultTask"));
      } catch (java.util.concurrent.CancellationException e) {}
      // Clears the shared dialog field so the next run can store its own dialog.
      if (CorrectionPanel.waitPanel!=null) {
         CorrectionPanel.waitPanel.close();
         CorrectionPanel.waitPanel=null;
      }
      panel.showCorrectedToggle.setEnabled(true);
      // Toggle text and colours show which result is on screen, the corrected image or the model.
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
      // The model label, when present, replaces the status label text in the highlight colour.
      if (panel.modelLabelText!=null) {
         panel.statusLabel.setText(panel.modelLabelText);
         panel.statusLabel.setForeground(panel.highlightColor);
      }
      System.gc();
   }
}
