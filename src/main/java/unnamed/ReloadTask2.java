package unnamed;

/**
 * Runnable that reloads the runner, then resets integration state through IntegrationController.
 */
class ReloadTask2 implements Runnable {
	final MainWindow window;
	final ReductionRunner runner;
	
	ReloadTask2( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//ReloadTask2 constructor
	
	@Override
	public void run() {
		runner.reload();
		IntegrationController.clearViewer();
	}//run
	
}//ReloadTask2
