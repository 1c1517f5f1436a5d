/*
 * Mirrors a slider into a ColorMixer on every change event: the value goes into
 * panel.eighthBackgroundValue and is shown with a "bg " prefix after dividing by 1000 and
 * formatting with AstroPixelProcessor.numberFormat, so 1500 becomes 1.5 before formatting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//_________________________________________________________________________________________________
//
//               Listener executed when the first background slider is adjusted
//_________________________________________________________________________________________________
class FirstBackgroundListener implements ChangeListener {
	/**
	 * Panel whose value field and label this listener writes; set once at construction.
	 */
	final ColorMixer panel;

	FirstBackgroundListener(ColorMixer panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent bkSl) {				
			JSlider intSl = (JSlider)bkSl.getSource();									
			// Updates both while dragging and after release
			if ((!intSl.getValueIsAdjusting()) | intSl.getValueIsAdjusting()) {			
				panel.eighthBackgroundValue=intSl.getValue();									
				panel.eighthBackgroundLabel.setText("bg " + AstroPixelProcessor.numberFormat.format((double)panel.eighthBackgroundValue/1000d) + " ");
			}
	}
}
