/*
 * Keeps the panel's constant label in step with the magenta–green slider, showing its integer
 * value divided by 100 through the shared decimal format, for example 25 shown as 0.25; the
 * calibration task reads the same slider with the same scaling.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MagentaGreenSliderListener implements ChangeListener {
	final BackgroundCalibrationPanel owner;

	MagentaGreenSliderListener(BackgroundCalibrationPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		JSlider slider = (JSlider) event.getSource();
		// True whether or not the slider is still adjusting, so the label updates on every change,
		// including during a drag.
		if (slider.getValueIsAdjusting() == false | slider.getValueIsAdjusting() == true) {
			owner.constantLabel.setText("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format((double) owner.magentaGreenSlider.getValue() / 100));
		}
	}
}
