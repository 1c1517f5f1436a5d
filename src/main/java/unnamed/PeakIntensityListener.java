package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PeakIntensityListener implements ChangeListener {
	final MainWindow window;
	final ReductionRunner runner;
	
	PeakIntensityListener( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//PeakIntensityListener constructor
	
	@Override
	public void stateChanged( ChangeEvent e ) {
		JSlider slider = (JSlider) e.getSource();
		// The test is true whether or not the slider is adjusting, so every change event, even
		// mid-drag, updates the setting; no cached analysis is cleared here.
		if( !slider.getValueIsAdjusting() | slider.getValueIsAdjusting() ) {
			runner.peakIntensityPercent = slider.getValue();
			runner.peakIntensityLabel.setText( "peak intensity %: " + AstroPixelProcessor.integerFormat.format( runner.peakIntensityPercent ) );
		}//if
	}//stateChanged
	
}//PeakIntensityListener
