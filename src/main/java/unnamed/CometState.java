package unnamed;

/**
 * State of one comet-mode registration run, shared with the comet panel tasks: the progress
 * window of the run, the status line shown above the viewer, and whether every frame was handled.
 */
public class CometState {

	ConsolePanel progressWindow;
	String statusMessage = "";
	/**
	 * Stays false until every frame of the run has been handled.
	 */
	boolean finished = false;

	CometState(ConsolePanel progressWindow) {
		this.progressWindow = progressWindow;
	}
}
