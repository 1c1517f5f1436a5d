/*
 * Runnable that puts the stack task's disk space need, formatted from
 * CalibrationPanel.workloadWeight, into the shared status label in the warning color. It then
 * refreshes the content panel with revalidate and repaint.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class StackTaskSpaceNoticeH implements Runnable 
{ final CreateMasterDarkTask outer;

StackTaskSpaceNoticeH
(final CreateMasterDarkTask outer)
{ this.outer = outer;
} 

public void run() 
{ AstroPixelProcessor.statusLabel.setForeground
  (AstroPixelProcessor.warningColor);
  AstroPixelProcessor.statusLabel.setText
  ("Stack task requires "+
   AstroPixelProcessor.numberFormat.format
   (CalibrationPanel.workloadWeight)+
   " GBs of free harddisk space");
  AstroPixelProcessor.
  contentPanel.revalidate();
  AstroPixelProcessor.
  contentPanel.repaint(); }}
