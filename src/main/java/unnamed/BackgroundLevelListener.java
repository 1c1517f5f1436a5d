/*
 * Keeps the panel's fifth background value and its "bg" label in step with a slider, storing the
 * raw integer and showing it in thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets ColorMixer.fifthBackgroundValue and its label from the slider.
 *
 */
class BackgroundLevelListener implements ChangeListener
{

	final ColorMixer panel;
	
	BackgroundLevelListener(ColorMixer p)
	{
		panel = p;
	}
	
	public void stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider)e.getSource();
		   // This test holds both while the knob is dragged and after release, so every slider
		   // change is applied at once.
		   if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting())
		    {
		    	panel.fifthBackgroundValue = slider.getValue();
		    	// Dividing by 1000.0 turns a slider value of 1500 into 1.5 before the shared
		    	// valueFormat formats it.
		    	panel.fifthBackgroundLabel.setText("bg " + AstroPixelProcessor.valueFormat.format(panel.fifthBackgroundValue/1000.0) + " ");
		    }
	}

}
