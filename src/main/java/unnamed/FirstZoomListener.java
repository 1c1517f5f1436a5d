/*
 * Mirrors a slider into a ColorMixer on every change event: the value goes into
 * panel.eighthZoomValue and is shown with an "x " prefix after dividing by 1000 and formatting
 * with AstroPixelProcessor.numberFormat, so 2500 becomes 2.5 before formatting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//_________________________________________________________________________________________________
//
//               Listener executed when the first zoom slider is adjusted
//_________________________________________________________________________________________________
class FirstZoomListener implements ChangeListener {
	/**
	 * Panel whose zoom field and label this listener writes; set once at construction.
	 */
	final ColorMixer panel;

	FirstZoomListener(ColorMixer panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent zmSl) {				
		JSlider intSl = (JSlider)zmSl.getSource();									
		// Updates both while dragging and after release
		if ((!intSl.getValueIsAdjusting()) | intSl.getValueIsAdjusting()) {				
			panel.eighthZoomValue=intSl.getValue();					
			panel.eighthZoomLabel.setText("x " + AstroPixelProcessor.numberFormat.format((double)panel.eighthZoomValue/1000d) + " ");
		}
	}
}
