/*
 * The worker posts this to the event thread after it keeps a result in memory. It acts on the
 * panel held in the static SelectiveColorListener field, not on the worker it was given, and does
 * nothing while that field is null.
 */
package unnamed;

class ResetComboAfterSaveTask implements Runnable {
    final SelectiveColorWorker worker;

    ResetComboAfterSaveTask(SelectiveColorWorker worker) {
        this.worker = worker;
    }

    // Set every preset combo-box to index 8 while the selective color panel is shown.
    public void run() {
        if (SelectiveColorListener.selectiveColorImage != null) {
            for (int loop = 0; loop < 8; loop++) {
                SelectiveColorListener.selectiveColorImage.presetSelectors[loop].setSelectedIndex(8);
                SelectiveColorListener.selectiveColorImage.presetSelectors[loop].repaint();
            }
            // The panel is revalidated and then repainted after all eight combo boxes have
            // changed.
            SelectiveColorListener.selectiveColorImage.revalidate();
            SelectiveColorListener.selectiveColorImage.repaint();
        }
    }
}
