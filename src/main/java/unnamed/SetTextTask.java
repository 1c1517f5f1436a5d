/*
 * Event-thread step of setSubTask: it shows the writer's text in the title label, then sets ready
 * to release the writer.
 */
package unnamed;

class SetTextTask implements Runnable {
	
	final ConsoleWriter owner;

	SetTextTask(ConsoleWriter owner) {
		this.owner = owner;
	}
	
	public void run() {
		owner.owner.titleLabel.setText(owner.text);
		owner.ready = true;
	}
}
