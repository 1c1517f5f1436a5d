package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StarHaloListener implements ChangeListener {
	final MainWindow window;
	final ReductionRunner runner;
	
	StarHaloListener( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//StarHaloListener constructor
	
	@Override
	public void stateChanged( ChangeEvent e ) {
		JSlider slider = (JSlider) e.getSource();
		if( !slider.getValueIsAdjusting() | slider.getValueIsAdjusting() ) {
			// The slider works in tenths, so a value of 7 becomes a correction of 0.7.
			runner.starHaloCorrection = slider.getValue() / 10f;
			runner.starHaloLabel.setText( "correct star halo: " +
				AstroPixelProcessor.decimalFormat.format( runner.starHaloCorrection )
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
	
}//StarHaloListener
