/*
 * Runnable that asks the viewer's Swing canvas to redo its layout and then repaint.
 */
package unnamed;

class CanvasRepaintTask implements Runnable {

    final ImageCanvas viewer;

    CanvasRepaintTask(final ImageCanvas viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        viewer.canvas.revalidate();
        viewer.canvas.repaint();
    }
    
}
