/*
 * Keeps the low level of the colour range chosen in the range selector in step with this slider on
 * each change event. The slider's integer value is scaled into a fraction, stored in lowValues and
 * shown with the precise format.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class InputLevelSliderListener implements ChangeListener {
    final SelectiveColorPanel dialog;

    InputLevelSliderListener(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(ChangeEvent evt) {
        JSlider slider = (JSlider) evt.getSource();
        if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting())) {
            int rangeItem = dialog.rangeSelector.getSelectedIndex();
            // Slider units are 1/100000, so a slider value of 12345 stores 0.12345.
            dialog.lowValues[rangeItem] = (double) (slider.getValue()) / 100000.0;
            dialog.lowValueLabels[rangeItem].setText(AstroPixelProcessor.preciseFormat.format(dialog.lowValues[rangeItem]) + " ");
        }
    }
}
