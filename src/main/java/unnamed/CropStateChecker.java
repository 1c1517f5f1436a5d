/*
 * Reacts to a change of the composition mode. It records the old and new combo entries, scans the
 * frame table for star analysis and a reference frame, and decides whether crop mode may start.
 * Entering the third mode, or choosing it again, needs both; if either is missing a message is
 * shown and the previous entry is restored, while a confirmed prompt starts a CropSelectionTask.
 * Leaving the third mode clears the crop flags and size. When a crop is already pending,
 * ViewportRefresher is queued to capture the drawn rectangle and the pending flag is cleared.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Worker run when the filter combo changes; on the event thread it decides whether the third
 * filter entry (the crop filter) may be entered, and otherwise resets the crop state.
 */
class CropStateChecker extends SwingWorker<Void, Void> {

    /**
     * Shared state holding the previous and current mode, the index to revert to, the reference
     * row and the crop-pending flag.
     */
    final FrameState host;

    CropStateChecker(FrameState frameState) {
        host = frameState;
    }

    protected Void checkCropState() {
        IntegrationController.cancelWorkers();
        // The mode shown before this change becomes previousFilter; filterIndex is set to its
        // position in compositionModes, the last match wins, and it keeps its old value if no
        // entry matches.
        host.previousFilter = host.currentFilter;
        for (int i = 0; i < AstroPixelProcessor.compositionModes.length; i++) {
            if (host.previousFilter.equals(AstroPixelProcessor.compositionModes[i])) {
                host.filterIndex = i;
            }
        }
        // Reads the newly selected combo entry as the current mode.
        host.currentFilter = AstroPixelProcessor.compositionComboBox.getItemAt(AstroPixelProcessor.compositionComboBox.getSelectedIndex());

        boolean areLightStarsAnalysed = false;
        boolean isReferenceFramePresent = false;

        // With no frame table both flags stay false, so entering the crop mode is refused with the
        // stars message.
        if (IntegrationController.frameRows != null) {

            // Star analysis counts as done once any row's column 1 text contains " STAR".
            for (int i = 0; i < IntegrationController.frameRows.length; i++) {
                if (((String) IntegrationController.frameRows[i][1]).contains(" STAR")) {
                    areLightStarsAnalysed = true;
                    break;
                }
            }

            // The first row whose column 10 text contains " REF" becomes referenceIndex; later
            // matches are ignored.
            for (int i = 0; i < IntegrationController.frameRows.length; i++) {
                if (((String) IntegrationController.frameRows[i][10]).contains(" REF")) {
                    host.referenceIndex = i;
                    isReferenceFramePresent = true;
                    break;
                }
            }
        }

        // While a crop is pending, neither crop-entry branch below applies, so the pending flag is
        // cleared either by the last else or, when another mode was chosen, by the reset branch.
        if (host.cropPending) {
            SwingUtilities.invokeLater(new ViewportRefresher(this));
        }
        // Switching into the third mode from another one with no crop pending. Example: previous
        // mode at index 0, new mode at index 2 and no row marked " STAR" shows the stars message
        // and sets the combo back to index 0.
        if (host.currentFilter.equals(AstroPixelProcessor.compositionModes[2]) && !host.previousFilter.equals(AstroPixelProcessor.compositionModes[2]) && !host.cropPending) {
            if (!areLightStarsAnalysed) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please analyse the stars of the lights first.", "Stars are not yet analysed",
                        JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
                host.currentFilter = host.previousFilter;
                AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.filterIndex);
            } else if (!isReferenceFramePresent) {
                JOptionPane.showMessageDialog(null, "Please analyse the stars of the lights first" + System.lineSeparator()
                        + "and select a reference frame.", "No reference frame present",
                        JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
                host.currentFilter = host.previousFilter;
                AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.filterIndex);
            } else {
                int response = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                        "Do you want to select a crop of" + System.lineSeparator() + "the reference frame" + " for the integration composition?" + System.lineSeparator()
                        + System.lineSeparator()
                        + "Click on yes and draw the crop rectangle" + System.lineSeparator()
                        + "on the reference frame when it's loaded." + System.lineSeparator()
                        + System.lineSeparator()
                        + "Click on APPLY CROP to finish.",
                        "Draw a crop of the reference frame?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        AstroPixelProcessor.dialogIcon
                );
                // Yes starts crop mode; the task's constructor runs here, before execute, so its
                // setup happens on this thread.
                if (response == JOptionPane.YES_OPTION) {
                    CropSelectionTask askToCrop = new CropSelectionTask(host);
                    askToCrop.execute();
                } else {
                    // No reverts to the previous entry and clears any pending crop.
                    host.currentFilter = host.previousFilter;
                    AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.filterIndex);
                    host.cropPending = false;
                }
            }
        } else if (host.currentFilter.equals(AstroPixelProcessor.compositionModes[2]) && host.previousFilter.equals(AstroPixelProcessor.compositionModes[2]) && !host.cropPending) {
            if (!areLightStarsAnalysed) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please analyse the stars of the lights first.", "Stars are not yet analysed",
                        JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
                host.currentFilter = host.previousFilter;
                // The filter listener is detached around the revert so the reset selection does
                // not notify it, and is reattached right after.
                AstroPixelProcessor.compositionComboBox.removeActionListener(IntegrationController.filterListener);
                AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.filterIndex);
                AstroPixelProcessor.compositionComboBox.addActionListener(IntegrationController.filterListener);
            } else if (!isReferenceFramePresent) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please analyse the stars of the lights first" + System.lineSeparator()
                        + "and select a reference frame.", "No reference frame present",
                        JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
                host.currentFilter = host.previousFilter;
                AstroPixelProcessor.compositionComboBox.removeActionListener(IntegrationController.filterListener);
                AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.filterIndex);
                AstroPixelProcessor.compositionComboBox.addActionListener(IntegrationController.filterListener);
            } else {
                int response = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                        "Do you want to redraw the crop region?" + System.lineSeparator()
                        + "Click on APPLY CROP to finish.",
                        "Redraw a crop of the reference frame? ",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        AstroPixelProcessor.dialogIcon
                );
                if (response == JOptionPane.YES_OPTION) {
                    CropSelectionTask askToCrop = new CropSelectionTask(host);
                    askToCrop.execute();
                } else {
                    host.currentFilter = host.previousFilter;
                    AstroPixelProcessor.compositionComboBox.removeActionListener(IntegrationController.filterListener);
                    AstroPixelProcessor.compositionComboBox.setSelectedIndex(host.filterIndex);
                    AstroPixelProcessor.compositionComboBox.addActionListener(IntegrationController.filterListener);
                    host.cropPending = false;
                }
            }
        } else if (!host.currentFilter.equals(AstroPixelProcessor.compositionModes[2])) {
            // Any other mode drops the crop: both flags are cleared, the stored width and height
            // go to zero, then IntegrationController.filterOf runs.
            IntegrationController.cropSelected = false;
            host.cropPending = false;
            IntegrationController.imageWidth = 0;
            IntegrationController.imageHeight = 0;
            IntegrationController.filterOf();
        } else {
            // Only case left: the third mode while a crop is pending, which just clears the
            // pending flag.
            host.cropPending = false;
        }
        return null;
    }

    @Override
    protected Void doInBackground() {
        // The check is handed to PreviewFilterWorker.onEventThread instead of running directly on
        // this worker thread.
        PreviewFilterWorker.onEventThread(this::checkCropState);
        return null;
    }

}
