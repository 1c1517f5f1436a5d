/*
 * Remaps owner.pixels from index start to end-1 in place through owner.lookupTable, reporting
 * progress after each element and stopping early when cancelled.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class LookupTask extends SwingWorker<Void, Void> {
  int start;
  int end;
  final ImageData owner;

  public LookupTask(ImageData owner, int start, int end) {
    super();
    this.owner = owner;
    this.start = start;
    this.end = end;
  }

  protected Void process() {
    if (isCancelled()) {
      return null;
    }
    setProgress(1);

    final double totalPixelsToProcess = end - start;
    for (int i = start; i < end; i++) {
      if (isCancelled()) {
        return null;
      }

      // Masking with 0xffff reads the short as unsigned, so -1 indexes entry 65535. The table
      // value is truncated to int and narrowed to short, so 65535.0 is stored as -1.
      owner.pixels[i] = (short) (int) owner.lookupTable[owner.pixels[i] & 0xffff];
      setProgress((int) (2 + ((i - start) / totalPixelsToProcess) * 97));
    }
    setProgress(100);
    return null;
  }

  @Override
  protected Void doInBackground() {
    return process();
  }

  @Override
  public void done() {
    try {
      get();
    } catch (InterruptedException | ExecutionException | CancellationException x) {
    }
  }

}
