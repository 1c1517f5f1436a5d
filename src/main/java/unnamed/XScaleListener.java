/*
 * Writes a slider's value into the panel's seventh zoom value and refreshes its "x" label with
 * that integer expressed in thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sets ColorMixer.seventhZoomValue and its label from the slider.
 *
 */
class XScaleListener implements ChangeListener
{

	final ColorMixer panel;
	
	XScaleListener(ColorMixer p)
	{
		panel = p;
	}
	
	public void stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider)e.getSource();
		   // Both branches of the test are covered, so intermediate drag values are stored as
		   // well.
		   if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting())
		    {
			   panel.seventhZoomValue = slider.getValue();
			   // Dividing by 1000.0 makes a slider value of 500 display as 0.5.
			   panel.seventhZoomLabel.setText("x " + AstroPixelProcessor.valueFormat.format(panel.seventhZoomValue/1000.0) + " ");
		    }
	}

}
