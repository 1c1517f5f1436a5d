/*
 * Repaints the shared image panel; `ZoomWorker.done` queues it after each zoom.
 */
package unnamed;

class RepaintAfterZoom implements Runnable{
        final ZoomWorker worker;
	RepaintAfterZoom(ZoomWorker worker){
            this.worker=worker;
        }
	public void run(){
	IntegrationController.imagePanel.repaint();	
	}
}
