/*
 * Runnable that sets the shared CorrectionPanel.statusText to a fixed line about reading the
 * select boxes, then appends it to the log area.
 */
package unnamed;

class SampleBackgroundStatusMessage implements Runnable 
{ final SampleBackgroundWorker outer;

SampleBackgroundStatusMessage
(final SampleBackgroundWorker outer)
{ this.outer = outer;
} 

public void run() 
{ CorrectionPanel.statusText = 
  "getting local background data "+
  "from current area select boxes..."+
  System.lineSeparator();
  CorrectionPanel.logArea.
  append(CorrectionPanel.statusText); }}
