package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StarSizeListener implements ChangeListener {
	final MainWindow window;
	final ReductionRunner runner;
	
	StarSizeListener( ReductionRunner runner, MainWindow window ) {
		//initialize
		this.runner = runner;
		this.window = window;
	}//StarSizeListener constructor
	
	@Override
	public void stateChanged( ChangeEvent e ) {
		JSlider slider = (JSlider) e.getSource();
		// This holds for every change, including mid-drag, so the value and label follow the
		// slider continuously.
		if( !slider.getValueIsAdjusting() | slider.getValueIsAdjusting() ) {
			// Stored as the raw slider integer, read as a percent.
			runner.starSizePercent = slider.getValue();
			runner.starSizeLabel.setText( "star size %: " + AstroPixelProcessor.integerFormat.format( runner.starSizePercent ) );
		}//if
	}//stateChanged
	
}//StarSizeListener
