/*
 * Mirrors a slider into a ColorMixer on every change event: the value goes into
 * panel.ninthZoomValue and is shown with an "x " prefix after dividing by 1000 and formatting with
 * AstroPixelProcessor.numberFormat, so 1000 becomes 1.0 before formatting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//_________________________________________________________________________________________________
//
//               Listener executed when the second zoom slider is adjusted
//_________________________________________________________________________________________________
class SecondZoomListener implements ChangeListener {
	/**
	 * Panel whose zoom field and label this listener writes; set once at construction.
	 */
	final ColorMixer panel;

	SecondZoomListener(ColorMixer panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent intSl) {				
		JSlider intSl2= (JSlider)intSl.getSource();									
		// Updates both while dragging and after release
		if ((!intSl2.getValueIsAdjusting()) | intSl2.getValueIsAdjusting()) {				 					
			panel.ninthZoomValue=intSl2.getValue();				
			panel.ninthZoomLabel.setText("x " + AstroPixelProcessor.numberFormat.format((double)panel.ninthZoomValue/1000d) + " ");				
		}
	}
}
