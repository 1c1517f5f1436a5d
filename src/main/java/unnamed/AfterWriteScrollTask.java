/*
 * Runs on the event thread after ConsoleWriter appends a line. If autoScroll is on, it scrolls to
 * the bottom, then sets ready to release the waiting writer.
 */
package unnamed;

class AfterWriteScrollTask implements Runnable {
	
	final ConsoleWriter owner;

	AfterWriteScrollTask(ConsoleWriter owner) {
		this.owner = owner;
	}
	
	public void run() {
		if(owner.owner.autoScroll) {
			int max = owner.owner.consoleScroll.getVerticalScrollBar().getModel().getMaximum();
			int extent = owner.owner.consoleScroll.getVerticalScrollBar().getModel().getExtent();
			owner.owner.consoleScroll.getVerticalScrollBar().setValue(max - extent);
			max = 0;
			extent = 0;
		}
		// Set outside the if, so a writer with autoScroll off is still released.
		owner.ready = true;
	}
}
