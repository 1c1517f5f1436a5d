/*
 * Ties a slider to the panel's sixth zoom value and updates its "x" label, which shows the stored
 * integer divided by a thousand.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets ColorMixer.sixthZoomValue and its label from the slider.
 *
 */
class ScaleFactorListener implements ChangeListener
{

	final ColorMixer panel;
	
	ScaleFactorListener(ColorMixer p)
	{
		panel = p;
	}
	
	public void stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider)e.getSource();
		   // The check passes for adjusting and settled states alike, so each drag step updates
		   // the value.
		   if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting())
		    {
		       panel.sixthZoomValue = slider.getValue();
			   // A slider value of 3000 is formatted as 3.0 after dividing by 1000.0.
			   panel.sixthZoomLabel.setText("x " + AstroPixelProcessor.valueFormat.format(panel.sixthZoomValue/1000.0) + " ");
		    }
	}
	
}
