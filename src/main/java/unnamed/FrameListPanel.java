/*
 * Starts building a frame list in the background and follows it with a progress dialog.
 * showFrameList stores the selection and sort settings, increments a shared counter, opens a
 * ConsolePanel and submits a ConstructFrameDetailsListWorker to the shared executor, with this
 * panel registered for the worker's property changes. propertyChange copies progress into the
 * dialog, cancels the worker when the dialog is cancelled and closes the dialog once the worker is
 * done.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

public class FrameListPanel extends JPanel implements PropertyChangeListener {
  /**
   * Static, so every panel shares one count; the synchronized wrappers serialize access to it.
   */
  private static AtomicInteger counter = new AtomicInteger();
  boolean useSelection;
  boolean selectItem;
  String selectedName;
  private boolean reversed;
  int sortDirection;
  boolean closeAfter;

  public static boolean visible = true;
  private ConstructFrameDetailsListWorker worker;
  ConsolePanel progressPanel;

  public static synchronized void resetCounter() {
    counter.set(0);
  }

  private static synchronized int incrementCounter() {
    return counter.incrementAndGet();
  }

  static synchronized int decrementCounter() {
    return counter.decrementAndGet();
  }

  public static synchronized int getCounter() {
    return counter.get();
  }

  public void showFrameList(boolean useSelection, boolean selectItem, String selectedName, boolean reversed, boolean closeAfter) {
    this.closeAfter = closeAfter;
    // Each call adds one. Nothing in this class subtracts, and decrementCounter is package-visible
    // for that.
    incrementCounter();

    this.useSelection = useSelection;
    this.selectItem = selectItem;
    this.selectedName = selectedName;

    // A null name falls back to the combo box's currently selected item.
    if (this.selectedName == null) {
      this.selectedName = AstroPixelProcessor.frameListComboBox.getItemAt(AstroPixelProcessor.frameListComboBox.getSelectedIndex());
    }

    if (this.selectItem) {
      AstroPixelProcessor.frameListComboBox.setSelectedItem(this.selectedName);
    }

    this.reversed = reversed;

    // Set to 1 normally and -1 when reversed; the row comparators multiply their results by it.
    sortDirection = 1;
    if (this.reversed) {
      sortDirection = -1;
    }

    IntegrationController.startProcessing(new String("Show Frame List"));

    progressPanel = new ConsolePanel(AstroPixelProcessor.mainFrame, "Constructing Frame List panel...", "Constructing Frame List panel...", true, AstroPixelProcessor.defaultTimeoutMs);

    worker = new ConstructFrameDetailsListWorker(this);
    worker.addPropertyChangeListener(this);
    IntegrationController.executor.submit(worker);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if ("progress" == evt.getPropertyName()) {
      int progressValue = (Integer) evt.getNewValue();
      progressPanel.setProgress(progressValue);
      String progressMessage = String.format("Completed %d%% \n", progressValue);
      progressPanel.setStatusText(progressMessage);

      progressMessage = null;

      // Cancellation takes priority: a cancelled dialog interrupts the worker through
      // cancel(true). The dialog is disposed only during a progress event that arrives after the
      // worker reports done.
      if (progressPanel.isCancelled() || worker.isDone()) {
        if (progressPanel.isCancelled()) {
          worker.cancel(true);
        } else if (worker.isDone()) {
          progressPanel.dispose();
        }
      }
    }
  }
}
