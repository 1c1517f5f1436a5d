/*
 * Runnable that calls leaveConsole on the owner, then sets its skipDelay flag.
 */
package unnamed;

class ResetTask implements Runnable {
	
	final ConsolePanel owner;

	ResetTask(ConsolePanel owner) {
		this.owner = owner;
	}
	
	public void run() {
		owner.leaveConsole();
		owner.skipDelay = true;
	}
}
