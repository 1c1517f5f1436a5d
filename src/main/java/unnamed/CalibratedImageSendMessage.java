/*
 * Runnable that sets the shared CorrectionPanel.statusText to a fixed line about sending the image
 * to the viewer, then appends it to the log area.
 */
package unnamed;

class CalibratedImageSendMessage implements Runnable 
{ final VignetteModelWorker outer;

CalibratedImageSendMessage
(final VignetteModelWorker outer)
{ this.outer = outer;
} 

public void run() 
{ CorrectionPanel.statusText =
  "sending calibrated image to image viewer..."+
  System.lineSeparator();
  CorrectionPanel.logArea.
  append(CorrectionPanel.statusText); }}
