package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThresholdListener implements ChangeListener {
	final MainWindow window;
	final ReductionRunner runner;
	
	ThresholdListener( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//ThresholdListener constructor
	
	@Override
	public void stateChanged( ChangeEvent e ) {
		JSlider slider = (JSlider) e.getSource();
		if( !slider.getValueIsAdjusting() | slider.getValueIsAdjusting() ) {
			// K is the raw slider value, so a value of 5 sets the threshold to five times the
			// noise.
			runner.thresholdK = slider.getValue();
			runner.thresholdLabel.setText( "threshold = K*noise K:" +
				AstroPixelProcessor.integerFormat.format( runner.thresholdK )
			);
			//clear cached results if & as needed
			if( runner.parent.starAnalysis != null ) {
				if( runner.parent.starAnalysis.previewImage != null ) {
					runner.parent.starAnalysis.previewImage = null;
				}//if
				if( runner.parent.starAnalysis.previewList != null ) {
					runner.parent.starAnalysis.previewList = null;
				}//if
				if( runner.parent.starAnalysis.psfSamples != null ) {
					runner.parent.starAnalysis.psfSamples = null;
				}//if
				// The cached fields are nulled while the reference is still valid; afterwards
				// parent.starAnalysis is null until something sets it again.
				runner.parent.starAnalysis.close();
				runner.parent.starAnalysis = null;
			}//if
		}//if
	}//stateChanged
	
}//ThresholdListener
