package unnamed;

/**
 * Runnable wrapper that runs a reduction with the runner's current settings.
 */
class RefreshTask implements Runnable {
	final MainWindow window;
	final ReductionRunner runner;
	
	RefreshTask( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//RefreshTask constructor
	
	@Override
	public void run() {
		runner.reduce();
	}//run
	
}//RefreshTask
