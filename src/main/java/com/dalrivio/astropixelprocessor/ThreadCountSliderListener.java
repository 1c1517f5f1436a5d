package com.dalrivio.astropixelprocessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Applies the slider value as the thread count for the label and all nine executors.
 */
class ThreadCountSliderListener implements ChangeListener {
   final AstroPixelProcessor processor;

   ThreadCountSliderListener(AstroPixelProcessor p) {
      this.processor = p;
   }

   @Override
   public void stateChanged(ChangeEvent event) {
      JSlider slider = (JSlider)event.getSource();
      // This condition is always true, so every change, including mid-drag, resizes the pools.
      if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting()) {
         AstroPixelProcessor.threadCount = slider.getValue();
         this.processor.threadCountLabel.setText("using " + AstroPixelProcessor.numberFormat.format(AstroPixelProcessor.threadCount) + " threads");
         // Core size is set before maximum; with the maximum set first, lowering a pool below its
         // core size throws IllegalArgumentException.
         AstroPixelProcessor.executorA.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorA.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorB.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorB.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorC.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorC.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorD.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorD.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorE.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorE.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorF.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorF.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorG.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorG.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorH.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorH.setMaximumPoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorI.setCorePoolSize(AstroPixelProcessor.threadCount);
         AstroPixelProcessor.executorI.setMaximumPoolSize(AstroPixelProcessor.threadCount);
      }

   }
}
