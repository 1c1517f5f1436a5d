package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlEnableListener implements ActionListener {
	final MainWindow window;
	final ReductionRunner runner;
	
	ControlEnableListener( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//ControlEnableListener constructor
	
	@Override
	public void actionPerformed( ActionEvent e ) {
		//process
		if( runner.parent.autoSettingsCheckBox.isSelected() ) {
			//disable controls
			runner.autoSettings = true;
			// Only these three label and slider pairs are switched, while any other slider keeps
			// its current enabled state.
			runner.starSizeLabel.setEnabled( false );
			runner.parent.starSizeSlider.setEnabled( false );
			runner.peakIntensityLabel.setEnabled( false );
			runner.parent.peakIntensitySlider.setEnabled( false );
			runner.thresholdLabel.setEnabled( false );
			runner.parent.thresholdSlider.setEnabled( false );
		} else {
			//enable controls
			runner.autoSettings = false;
			runner.starSizeLabel.setEnabled( true );
			runner.parent.starSizeSlider.setEnabled( true );
			runner.peakIntensityLabel.setEnabled( true );
			runner.parent.peakIntensitySlider.setEnabled( true );
			runner.thresholdLabel.setEnabled( true );
			runner.parent.thresholdSlider.setEnabled( true );
		}//if
	}//actionPerformed
	
}//ControlEnableListener
