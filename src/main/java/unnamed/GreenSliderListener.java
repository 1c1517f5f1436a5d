/*
 * Keeps the green/magenta amount of the colour range chosen in the panel's range selector in step
 * with this slider. On each change event, dragging included, the value is stored in the panel's
 * array and shown in that range's label.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GreenSliderListener implements ChangeListener {
    final SelectiveColorPanel dialog;

    GreenSliderListener(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(ChangeEvent evt) {
        JSlider slider = (JSlider) evt.getSource();
        if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting())) {
            int rangeItem = dialog.rangeSelector.getSelectedIndex();
            // Slider units are hundredths, so a slider value of -75 stores -0.75.
            dialog.greenMagentaValues[rangeItem] = (double) (slider.getValue()) / 100.0;
            dialog.greenMagentaValueLabels[rangeItem].setText(AstroPixelProcessor.decimalFormat.format(dialog.greenMagentaValues[rangeItem]) + " ");
        }
    }
}
