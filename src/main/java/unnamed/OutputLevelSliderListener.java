/*
 * Keeps the high level of the colour range chosen in the range selector in step with this slider
 * on each change event. The slider's integer value is scaled into a fraction, stored in highValues
 * and shown with the precise format.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OutputLevelSliderListener implements ChangeListener {
    final SelectiveColorPanel dialog;

    OutputLevelSliderListener(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(ChangeEvent evt) {
        JSlider slider = (JSlider) evt.getSource();
        if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting())) {
            int rangeItem = dialog.rangeSelector.getSelectedIndex();
            // Slider units are 1/100000, so a slider value of 50000 stores 0.5.
            dialog.highValues[rangeItem] = (double) (slider.getValue()) / 100000.0;
            dialog.highValueLabels[rangeItem].setText(AstroPixelProcessor.preciseFormat.format(dialog.highValues[rangeItem]) + " ");
        }
    }
}
