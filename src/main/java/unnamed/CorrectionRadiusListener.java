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
		if( !slider.getValueIsAdjusting() | slider.getValueIsAdjusting() ) {
			// Slider works in tenths: a value of 25 gives a radius of 2.5.
			runner.correctionRadius = slider.getValue() / 10f;
			runner.correctionRadiusLabel.setText( "correction radius: " +
				AstroPixelProcessor.decimalFormat.format( runner.correctionRadius )
			);
			//clear cached results if & as needed
			if( runner.parent.reduction != null ) {
				if( runner.parent.reduction.cachedResult != null ) {
					runner.parent.reduction.cachedResult = null;
				}//if
				if( runner.parent.reduction.cachedHalo != null ) {
					runner.parent.reduction.cachedHalo = null;
				}//if
				if( runner.parent.reduction.cachedCorrection != null ) {
					runner.parent.reduction.cachedCorrection = null;
				}//if
			}//if
		}//if
	}//stateChanged
	
}//CorrectionRadiusListener
