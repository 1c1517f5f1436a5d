/*
 * Keeps the blue/yellow amount of the colour range chosen in the panel's range selector in step
 * with this slider. On each change event, dragging included, the value is stored in the panel's
 * array and shown in that range's label.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BlueSliderListener implements ChangeListener {
    final SelectiveColorPanel dialog;

    BlueSliderListener(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(ChangeEvent evt) {
        JSlider slider = (JSlider) evt.getSource();
        if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting())) {
            // The index comes from the range selector, not from the slider, so the value is stored
            // under whichever range is selected at the time.
            int rangeItem = dialog.rangeSelector.getSelectedIndex();
            // Slider units are hundredths, so a slider value of 250 stores 2.5.
            dialog.blueYellowValues[rangeItem] = (double) (slider.getValue()) / 100.0;
            dialog.blueYellowValueLabels[rangeItem].setText(AstroPixelProcessor.decimalFormat.format(dialog.blueYellowValues[rangeItem]) + " ");
        }
    }
}
