/*
 * Resets state through resetForRerun on the event thread, then submits a FrameDetailsUpdater with
 * every flag false to the single-task pool, so the reset always happens before the update is
 * queued.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.FrameDetailsUpdater;
import unnamed.IntegrationController;

class RerunListener implements ActionListener {
   final AstroPixelProcessor processor;

   RerunListener(AstroPixelProcessor p) {
      this.processor = p;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      AstroPixelProcessor.resetForRerun();
      FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, false, false, false, false, null, null);
      updater.addPropertyChangeListener(updater);
      IntegrationController.singleTaskPool.submit(updater);
   }
}
