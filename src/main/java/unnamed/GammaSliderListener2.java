/*
 * Keeps the saturation amount of the colour range chosen in the range selector in step with this
 * slider on each change event. The value is divided by 1000 and its label shows it multiplied by
 * 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GammaSliderListener2 implements ChangeListener {
    final SelectiveColorPanel dialog;

    GammaSliderListener2(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(ChangeEvent evt) {
        JSlider slider = (JSlider) evt.getSource();
        if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting())) {
            int rangeItem = dialog.rangeSelector.getSelectedIndex();
            // A slider value of 150 stores 0.15, and the label is formatted from 15.0 with the
            // percent format.
            dialog.saturationValues[rangeItem] = (double) (slider.getValue()) / 1000.0;
            dialog.saturationValueLabels[rangeItem].setText(AstroPixelProcessor.percentFormat.format(dialog.saturationValues[rangeItem] * 100.0) + " ");
        }
    }
}
