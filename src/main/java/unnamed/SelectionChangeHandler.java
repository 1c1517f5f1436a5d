/*
 * Loads the frame chosen in the table into the view that belongs to the current mode. It acts only
 * on final selection events that arrive while IntegrationController.selectionPending is raised. It
 * clears the flag first, stops running workers and saves the active viewer's sliders. It then
 * reads the file from column 2 and a string from column 16 of the selected row, and hands them to
 * one of six launch methods.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionChangeHandler implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignore extra messages.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // Selection changes made without raising the flag, or repeat events after it was consumed,
        // are dropped here.
        if (!IntegrationController.selectionPending) {
            return;
        }
        // The flag is cleared before any other work, so each pending change launches at most one
        // load.
        IntegrationController.selectionPending = false;
        // A null file still consumes the flag but starts nothing.
        if (IntegrationController.selectedFile != null) {
            IntegrationController.cancelWorkers();
            String mode;
            if ((AstroPixelProcessor.openGlAvailable) && AstroPixelProcessor.openGlViewerActive) {
                AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
                AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
            } else {

                AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
                AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
            }
            // A reload is forced whenever the CPU viewer is in use, meaning OpenGL is unavailable
            // or its viewer is inactive.
            if ((!AstroPixelProcessor.openGlViewerActive) || (!AstroPixelProcessor.openGlAvailable)) {
                IntegrationController.forceReload = true;
            }
            // Derived from column 1 for every mode, but only the calibration and the three master
            // launches receive it.
            String selectedBinning = IntegrationController.normalizeFilter(IntegrationController.frameRows[IntegrationController.selectedFrameRow][1].toString());

            // Compared against modeNames entries 0 to 5. If the mode matches none of them, nothing
            // is launched, although workers were already cancelled above.
            mode = IntegrationController.currentMode;
            if (mode.equals(AstroPixelProcessor.modeNames[0])) {
                IntegrationController.launchRegistration(
                        (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2], IntegrationController.frameRows[IntegrationController.selectedFrameRow][16].toString());
            } else if (mode.equals(AstroPixelProcessor.modeNames[1]))
            {
                IntegrationController.launchIntegration((File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2], IntegrationController.frameRows[IntegrationController.selectedFrameRow][16].toString());
            } else if (mode.equals(AstroPixelProcessor.modeNames[2])) {
                IntegrationController.launchCalibration((File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2], IntegrationController.frameRows[IntegrationController.selectedFrameRow][16].toString(), selectedBinning);
            } else if (mode.equals(AstroPixelProcessor.modeNames[3]))
            {
                IntegrationController.launchMasterDark((File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2], IntegrationController.frameRows[IntegrationController.selectedFrameRow][16].toString(), selectedBinning);
            } else if (mode.equals(AstroPixelProcessor.modeNames[4]))
            {
                IntegrationController.launchMasterFlat((File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2], IntegrationController.frameRows[IntegrationController.selectedFrameRow][16].toString(), selectedBinning);
            } else if (mode.equals(AstroPixelProcessor.modeNames[5]))
            {
                IntegrationController.launchMasterBias((File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2], IntegrationController.frameRows[IntegrationController.selectedFrameRow][16].toString(), selectedBinning);
            }
        }
    }
}
