/*
 * Runnable that calls reattachConsole on the owner panel when it runs.
 */
package unnamed;

class InitTask implements Runnable {
	
	final ConsolePanel owner;

	InitTask(ConsolePanel owner) {
		this.owner = owner;
	}
	
	public void run() {
		owner.reattachConsole();
	}
}
