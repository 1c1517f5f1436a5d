/*
 * Copies a slider's position into the panel's seventh background value and rewrites its "bg"
 * label, which shows the integer divided by a thousand.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets ColorMixer.seventhBackgroundValue and its label from the slider.
 *
 */
class BackgroundThresholdListener implements ChangeListener
{

	final ColorMixer panel;
	
	BackgroundThresholdListener(ColorMixer p)
	{
		panel = p;
	}
	
	public void stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider)e.getSource();
		   // Both the adjusting and the settled state pass this check, so the stored value follows
		   // the knob continuously.
		   if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting())
		    {
			   panel.seventhBackgroundValue = slider.getValue();
		       // The label scales by 1000.0, so a slider value of 2000 is formatted as 2.0.
		       panel.seventhBackgroundLabel.setText("bg " + AstroPixelProcessor.valueFormat.format(panel.seventhBackgroundValue/1000.0) + " ");
		    }
	}

}
