/*
 * Keeps the red/cyan amount of the colour range chosen in the panel's range selector in step with
 * this slider. On each change event, dragging included, the value is stored in the panel's array
 * and shown in that range's label.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RedSliderListener implements ChangeListener {
    final SelectiveColorPanel dialog;

    RedSliderListener(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(ChangeEvent evt) {
        JSlider slider = (JSlider) evt.getSource();
        if (!slider.getValueIsAdjusting() | (slider.getValueIsAdjusting())) {
            int rangeItem = dialog.rangeSelector.getSelectedIndex();
            // Slider units are hundredths, so a slider value of 40 stores 0.4.
            dialog.redCyanValues[rangeItem] = (double) (slider.getValue()) / 100.0;
            dialog.redCyanValueLabels[rangeItem].setText(AstroPixelProcessor.decimalFormat.format(dialog.redCyanValues[rangeItem]) + " ");
        }
    }
}
