/*
 * Mirrors a slider into a ColorMixer on every change event: the value goes into
 * panel.ninthBackgroundValue and is shown with a "bg " prefix after dividing by 1000 and
 * formatting with AstroPixelProcessor.numberFormat, so 750 becomes 0.75 before formatting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//_________________________________________________________________________________________________
//
//               Listener executed when the second background slider is adjusted
//_________________________________________________________________________________________________
class SecondBackgroundListener implements ChangeListener {
	/**
	 * Panel whose value field and label this listener writes; set once at construction.
	 */
	final ColorMixer panel;

	SecondBackgroundListener(ColorMixer panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent intSl10) {			
		JSlider bkSl = (JSlider)intSl10.getSource();												
		// Updates both while dragging and after release
		if ((!bkSl.getValueIsAdjusting()) | bkSl.getValueIsAdjusting()) {			
			panel.ninthBackgroundValue=bkSl.getValue();									
			panel.ninthBackgroundLabel.setText("bg " + AstroPixelProcessor.numberFormat.format((double)panel.ninthBackgroundValue/1000d) + " ");
		}
	}	
}
