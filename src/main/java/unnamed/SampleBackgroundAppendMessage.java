package unnamed;

/**
 * Appends the current shared statusText to the log on the event thread.
 */
class SampleBackgroundAppendMessage implements Runnable 
{ final SampleBackgroundWorker outer;

SampleBackgroundAppendMessage
(final SampleBackgroundWorker outer)
{ this.outer = outer;
} 

public void run() 
{ CorrectionPanel.logArea.
  append(CorrectionPanel.statusText); }}
