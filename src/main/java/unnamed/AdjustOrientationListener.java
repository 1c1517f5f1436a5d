package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts orientation adjustment, by the dedicated handler when it is active and ready, otherwise
 * by asking the preview for transform mode.
 */
public class AdjustOrientationListener implements ActionListener {
	final IntegrationController owner;
	
	public AdjustOrientationListener(IntegrationController mainController) {
		owner = mainController;
	}
	public void actionPerformed(final ActionEvent actionEvent) {
		if ("adjustOrientation".equals(actionEvent.getActionCommand())) {
			if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
				IntegrationController.imageCanvas.toggleFit();
			} else {
				// Nothing happens when transform mode is already 1.
				if (ImagePanel.transformMode != 1) {
					if (IntegrationController.previewFilterWorker != null)  {
						// A running preview is cancelled and restarted so the new worker picks up
						// the request; with a finished or absent preview the flag alone makes the
						// CPU viewer's loop turn the image (or turn it back).
						if (!IntegrationController.previewFilterWorker.isDone()) {
							// restart the preview task
							IntegrationController.cancelPreviewTask();
							IntegrationController.transformPending = true;
							IntegrationController.previewFilterWorker = new PreviewFilterWorker(
									null, false,
									PreviewFilterWorker.imageFile, false);
							IntegrationController.previewFilterWorker
									.addPropertyChangeListener(IntegrationController.previewFilterWorker);
							IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);

						} else if (IntegrationController.previewFilterWorker.isDone()) {
							IntegrationController.transformPending = true;

						}

					} else {
						IntegrationController.transformPending = true;

					}

				}
			}
		}
	}
}
