package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CorrectionRadiusListener implements ChangeListener {
	final MainWindow window;
	final ReductionRunner runner;
	
	CorrectionRadiusListener( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//CorrectionRadiusListener constructor
	
	@Override
	public void stateChanged( ChangeEvent e ) {
		JSlider slider = (JSlider) e.getSource();
		// The test holds whether or not the slider is still adjusting, so the update runs on every
		// change event, including during a drag.
		if( !slider.getValueIsAdjusting() | slider.getValueIsAdjusting() ) {
			// The slider works in tenths, so a value of 25 gives a radius of 2.5.
			runner.correctionRadius = slider.getValue() / 10f;
			runner.correctionRadiusLabel.setText( "correction radius: " +
				AstroPixelProcessor.decimalFormat.format( runner.correctionRadius )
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
			}//if
		}//if
	}//stateChanged
	
}//CorrectionRadiusListener
