/*
 * Runnable that sets the parent panel's viewportSize from the static scaled width and height,
 * applies it as imagePanel's preferred size and revalidates the layout.
 */
package unnamed;

import java.awt.Dimension;

class CropSizeApplierTwo implements Runnable {
    final ImagePanel parent;

    CropSizeApplierTwo(ImagePanel parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.viewportSize = new Dimension(ImagePanel.scaledWidth, ImagePanel.scaledHeight);
        IntegrationController.imagePanel.setPreferredSize(parent.viewportSize);
        IntegrationController.imagePanel.revalidate();
    }
}
