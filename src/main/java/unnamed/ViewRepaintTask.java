/*
 * Runnable that calls display() on the image canvas held by IntegrationController, then
 * beginPan(10).
 */
package unnamed;

class ViewRepaintTask  implements Runnable {

    final ImageCanvas viewer;

    ViewRepaintTask(final ImageCanvas viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        IntegrationController.imageCanvas.display();
        IntegrationController.imageCanvas.beginPan(10);
    }
}
