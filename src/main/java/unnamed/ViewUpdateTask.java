/*
 * Runnable that calls display() on IntegrationController's shared image canvas, then calls
 * beginPan(10).
 */
package unnamed;

class ViewUpdateTask implements Runnable {

    final ImageCanvas viewer;

    ViewUpdateTask(final ImageCanvas viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        IntegrationController.imageCanvas.display();
        IntegrationController.imageCanvas.beginPan(10);
    }
}
