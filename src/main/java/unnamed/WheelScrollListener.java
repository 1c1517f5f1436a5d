/*
 * Each wheel movement cancels any running ScrollStateWorker and starts a new one. During
 * continuous scrolling, the pause therefore ends 500 ms after the last movement.
 */
package unnamed;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class WheelScrollListener implements MouseWheelListener {
	
	final ConsolePanel owner;

	WheelScrollListener(ConsolePanel owner) {
		this.owner = owner;
	}
	
	public void mouseWheelMoved(MouseWheelEvent e) {
		if(owner.secondaryWorker != null) {
			if (!owner.secondaryWorker.isDone())
				owner.secondaryWorker.cancel(true);
			owner.secondaryWorker = null;
		}
		owner.secondaryWorker = new ScrollStateWorker(owner);
		owner.secondaryWorker.execute();
		e = null;
	}
}
