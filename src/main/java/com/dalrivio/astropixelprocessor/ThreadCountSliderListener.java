/*
 * Applies the thread-count slider to the shared threadCount, to the label text, and to the core
 * and maximum sizes of nine shared thread pools.
 */
package com.dalrivio.astropixelprocessor;

import java.util.concurrent.ThreadPoolExecutor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThreadCountSliderListener implements ChangeListener {
   final AstroPixelProcessor processor;

   ThreadCountSliderListener(AstroPixelProcessor p) {
      this.processor = p;
   }

   @Override
   public void stateChanged(ChangeEvent event) {
      JSlider slider = (JSlider)event.getSource();
      // This condition is true in every case, so the pools are resized on each change, including
      // while the slider is still being dragged.
      if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting()) {
         AstroPixelProcessor.threadCount = slider.getValue();
         // For example, a value of 8 shows "using 8 threads", with the count formatted by the
         // shared numberFormat.
         this.processor.threadCountLabel.setText("using " + AstroPixelProcessor.numberFormat.format(AstroPixelProcessor.threadCount) + " threads");
         // The core size may never exceed the maximum (IllegalArgumentException): lowering sets
         // the core size first, raising sets the maximum first.
         for (ThreadPoolExecutor pool : new ThreadPoolExecutor[] {AstroPixelProcessor.executorA, AstroPixelProcessor.executorB,
               AstroPixelProcessor.executorC, AstroPixelProcessor.executorD, AstroPixelProcessor.executorE, AstroPixelProcessor.executorF,
               AstroPixelProcessor.executorG, AstroPixelProcessor.executorH, AstroPixelProcessor.executorI}) {
            // For example, core 8 lowered to 4 sets core 4 and then max 4, while raising to 12
            // sets max 12 and then core 12; either way both sizes end equal.
            if (AstroPixelProcessor.threadCount < pool.getCorePoolSize()) {
               pool.setCorePoolSize(AstroPixelProcessor.threadCount);
               pool.setMaximumPoolSize(AstroPixelProcessor.threadCount);
            } else {
               pool.setMaximumPoolSize(AstroPixelProcessor.threadCount);
               pool.setCorePoolSize(AstroPixelProcessor.threadCount);
            }
         }
      }

   }
}
