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
			if (AstroPixelProcessor.orientationHandlerActive && AstroPixelProcessor.orientationHandlerReady) {
				IntegrationController.orientationHandler.activate();
			} else {
				// Nothing happens when transform mode is already 1.
				if (ImagePanel.transformMode != 1) {
					if (IntegrationController.previewTask != null)  {
						// A running preview is cancelled and restarted so the new worker picks up
						// the request; a finished or absent preview only gets the flag, for the
						// next preview to use.
						if (!IntegrationController.previewTask.isDone()) {
							// restart the preview task
							IntegrationController.cancelPreviewTask();
							IntegrationController.transformModeRequested = true;
							IntegrationController.previewTask = new PreviewFilterWorker(
									null, false,
									PreviewFilterWorker.imageFile, false);
							IntegrationController.previewTask
									.addPropertyChangeListener(IntegrationController.previewTask);
							IntegrationController.previewTaskPool.submit(IntegrationController.previewTask);

						} else if (IntegrationController.previewTask.isDone()) {
							IntegrationController.transformModeRequested = true;

						}

					} else {
						IntegrationController.transformModeRequested = true;

					}

				}
			}
		}
	}
}
