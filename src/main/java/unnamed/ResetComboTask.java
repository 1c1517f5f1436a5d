/*
 * Does the same combo reset as the post-save task, but is built with a panel. It too acts only on
 * the static panel in SelectiveColorListener, selecting index 8 in combos 0 to 7.
 */
package unnamed;

class ResetComboTask implements Runnable {
    final SelectiveColorPanel dialog;

    ResetComboTask(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void run() {
        if (SelectiveColorListener.selectiveColorImage != null) {
            for (int loop = 0; loop < 8; loop++) {
                SelectiveColorListener.selectiveColorImage.presetSelectors[loop].setSelectedIndex(8);
                SelectiveColorListener.selectiveColorImage.presetSelectors[loop].repaint();
            }
            SelectiveColorListener.selectiveColorImage.revalidate();
            SelectiveColorListener.selectiveColorImage.repaint();
        }
    }
}
