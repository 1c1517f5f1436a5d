package unnamed;

import javax.swing.SwingWorker;

/*** DELAYED REFRESH WORKER ***/
// Extended SwingWorker class that waits while the console
// panel is active, then calls hideLater
class DelayedRefreshWorker extends SwingWorker<Void, Void> {
	
	// instance vars
	private long delayMillis;

	final ConsolePanel owner;

	/*** CONSTRUCTOR ***/
	// pass in ConsolePanel, delay to use
	DelayedRefreshWorker(ConsolePanel owner, long interval) {
		super();
		this.owner = owner;
		delayMillis = interval;
	}

	/*** WAIT AND REFRESH ***/
	protected Void waitAndRefresh() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException ie) {
			// Cancelling marks the worker so the check below skips hideLater even if the loop
			// ends.
			cancel(true);
		}
		while(owner.active) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException ie) {
				cancel(true);
			}
		}
		if (isCancelled()) return null;
		owner.hideLater();
		return null;
	}

	/*** DO IN BACKGROUND ***/
	// implemented required method
	@Override
	protected Void doInBackground() {
		return waitAndRefresh();
	}
}
