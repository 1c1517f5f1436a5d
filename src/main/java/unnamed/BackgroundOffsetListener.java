/*
 * Mirrors a slider into the panel's sixth background value and refreshes its "bg" label, keeping
 * the integer and displaying it as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets ColorMixer.sixthBackgroundValue and its label from the slider.
 *
 */
class BackgroundOffsetListener implements ChangeListener
{
	
	final ColorMixer panel;
	
	BackgroundOffsetListener(ColorMixer p)
	{
		panel = p;
	}
	
	public void stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider)e.getSource();
		   // The condition is true whether or not the slider is still adjusting, so each
		   // intermediate drag value is stored too.
		   if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting())
		    {
			   panel.sixthBackgroundValue = slider.getValue();
		       // A value of 250 is shown as 0.25 after the division by 1000.0 and the shared
		       // valueFormat.
		       panel.sixthBackgroundLabel.setText("bg " + AstroPixelProcessor.valueFormat.format(panel.sixthBackgroundValue/1000.0) + " ");
		    }
	}

}
