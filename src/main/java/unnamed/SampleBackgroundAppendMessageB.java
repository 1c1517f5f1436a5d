package unnamed;

/**
 * Appends the shared statusText, as it was when the worker posted it, to the log on the event thread.
 */
class SampleBackgroundAppendMessageB implements Runnable 
{ final SampleBackgroundWorker outer;
  // Taken when the worker posts the line, before the worker writes the next one
  final String text = CorrectionPanel.statusText;

SampleBackgroundAppendMessageB
(final SampleBackgroundWorker outer)
{ this.outer = outer;
} 

public void run() 
{ CorrectionPanel.logArea.
  append(text); }}
