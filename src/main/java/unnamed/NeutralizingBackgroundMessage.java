/*
 * Runnable that sets the shared CorrectionPanel.statusText to a fixed neutralizing line and
 * appends it to the log area.
 */
package unnamed;

class NeutralizingBackgroundMessage implements Runnable 
{ final VignetteModelWorker outer;

NeutralizingBackgroundMessage
(final VignetteModelWorker outer)
{ this.outer = outer;
} 

public void run() 
{ CorrectionPanel.statusText = 
  "neutralizing background..."+System.lineSeparator();
  CorrectionPanel.logArea.
  append(CorrectionPanel.statusText); }}
