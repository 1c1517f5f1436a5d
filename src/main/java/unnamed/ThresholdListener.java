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
			// K is a whole multiple of the noise level, so the threshold scales with noise.
			runner.thresholdK = slider.getValue();
			runner.thresholdLabel.setText( "threshold = K*noise K:" +
				AstroPixelProcessor.integerFormat.format( runner.thresholdK )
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
				runner.parent.reduction.release();
				runner.parent.reduction = null;
			}//if
		}//if
	}//stateChanged
	
}//ThresholdListener
