/*
 * Started on each wheel movement. It pauses the console writer and sets autoScroll on when the
 * scrollbar is within one unit of the bottom, or off otherwise. After 500 ms it lifts the pause.
 */
package unnamed;

import javax.swing.SwingWorker;

class ScrollStateWorker extends SwingWorker<double[], Void> {
	
	final ConsolePanel owner;

	ScrollStateWorker(ConsolePanel owner) {
		super();
		this.owner = owner;
	}
	
	protected double[] checkScrollPosition() {
		owner.paused = true;
		owner.ready = true;
		int max = owner.consoleScroll.getVerticalScrollBar().getModel().getMaximum();
		int extent = owner.consoleScroll.getVerticalScrollBar().getModel().getExtent();
		// With max 1000 and extent 200, a value of 798 turns autoScroll off, while 799 or 800
		// turns it on.
		if (owner.consoleScroll.getVerticalScrollBar().getValue() 
			< max - extent - 1) {
			if (owner.autoScroll) owner.autoScroll = false;
		}
		else {
			if (!owner.autoScroll) owner.autoScroll = true;
		}
		max = 0;
		extent = 0;
		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
			// An interrupt, from WheelScrollListener cancelling this worker, returns with paused
			// still set; the replacement worker clears it.
			return null;
		}
		owner.paused = false;
		return null;
	}

	@Override
	protected double[] doInBackground() {
		return checkScrollPosition();
	}
}
