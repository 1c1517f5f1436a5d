package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class OriginalReducedListener implements ItemListener {
	final MainWindow window;
	final ReductionRunner runner;
	
	OriginalReducedListener( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//OriginalReducedListener constructor
	
	@Override
	public void itemStateChanged( ItemEvent e ) {
		//process
		if( runner.parent.viewerImages != null & runner.parent.reducedImages != null ) {
			if( e.getStateChange() == ItemEvent.SELECTED ) {
				//show original
				runner.parent.showToggleButton.setText( "show original" );
				// The shared filter-done flag is reset before the chosen images are handed to the
				// viewer.
				PreviewFilterWorker.filterDone = false;
				ImageLoaderTask.showResults( runner.parent.viewerImages );
			} else {
				//show reduced
				runner.parent.showToggleButton.setText( "show reduced" );
				PreviewFilterWorker.filterDone = false;
				ImageLoaderTask.showResults( runner.parent.reducedImages );
			}//if
		} else {
			runner.parent.showToggleButton.setText( "show original/reduced" );
		}//if
	}//itemStateChanged
	
}//OriginalReducedListener
