package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Listens to the image viewer mode combo (AstroPixelProcessor.loadModeComboBox, items
 * AstroPixelProcessor.modeNames): stores the chosen mode in IntegrationController.currentMode,
 * which the viewers and the frame list read, and loads the selected frame again in that mode,
 * as SelectionChangeHandler does for a new selection.
 */
class PreviewToggleListener implements ActionListener {
    final IntegrationController owner;

    PreviewToggleListener(IntegrationController owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        IntegrationController.currentMode = AstroPixelProcessor.loadModeComboBox.getItemAt(AstroPixelProcessor.loadModeComboBox.getSelectedIndex());

        // Without a selected frame only the mode changes; the next selection loads in it.
        if (IntegrationController.selectedFile == null || IntegrationController.frameRows == null
                || IntegrationController.selectedFrameRow < 0 || IntegrationController.selectedFrameRow >= IntegrationController.frameRows.length) {
            return;
        }
        // Running workers are cancelled before the frame is loaded again in the new mode.
        IntegrationController.cancelWorkers();
        // The current black and white points are kept for the frame loaded in the new mode.
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
            AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
        } else {
            AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
            AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
        }
        // forceReload is set only when the OpenGL viewer is not in use.
        if ((!AstroPixelProcessor.openGlViewerActive) || (!AstroPixelProcessor.openGlAvailable)) {
            IntegrationController.forceReload = true;
        }

        // Row layout used here: filter at 1, the File at 2, and at 16 a value every loader
        // receives as text.
        Object[] row = IntegrationController.frameRows[IntegrationController.selectedFrameRow];
        String selectedBinning = IntegrationController.normalizeFilter(row[1].toString());
        String mode = IntegrationController.currentMode;
        // Modes are matched by position in modeNames, so its order must match these branches; an
        // unmatched mode loads nothing.
        if (mode.equals(AstroPixelProcessor.modeNames[0])) {
            IntegrationController.launchRegistration((File) row[2], row[16].toString());
        } else if (mode.equals(AstroPixelProcessor.modeNames[1])) {
            IntegrationController.launchIntegration((File) row[2], row[16].toString());
        } else if (mode.equals(AstroPixelProcessor.modeNames[2])) {
            IntegrationController.launchCalibration((File) row[2], row[16].toString(), selectedBinning);
        } else if (mode.equals(AstroPixelProcessor.modeNames[3])) {
            IntegrationController.launchMasterDark((File) row[2], row[16].toString(), selectedBinning);
        } else if (mode.equals(AstroPixelProcessor.modeNames[4])) {
            IntegrationController.launchMasterFlat((File) row[2], row[16].toString(), selectedBinning);
        } else if (mode.equals(AstroPixelProcessor.modeNames[5])) {
            IntegrationController.launchMasterBias((File) row[2], row[16].toString(), selectedBinning);
        }
    }
}
