package unnamed;

import java.awt.Dimension;

/**
 * Resizes the preview to ImagePanel.scaledWidth by scaledHeight, read when the task runs.
 */
class ResizePreviewTask implements Runnable {

	final ImagePanel owner;

	ResizePreviewTask(ImagePanel panel) {
		owner = panel;
	}

	public void run() {
		// Size the preview panel to the scaled image dimensions.
		owner.viewportSize = new Dimension(ImagePanel.scaledWidth, ImagePanel.scaledHeight);
		IntegrationController.imagePanel.setPreferredSize(owner.viewportSize);
		// revalidate is needed for the layout to pick up the new preferred size.
		IntegrationController.imagePanel.revalidate();
	}
}
