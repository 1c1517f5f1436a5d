/*
 * Keeps the owner's third zoom value and its "x" label in step with a slider, showing the integer
 * as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThirdZoomSliderListener implements ChangeListener {
    final ColorMixer owner;

    ThirdZoomSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every event updates; 500 shows as
        // 0.5.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.thirdZoomValue = js.getValue();
            owner.thirdZoomLabel.setText("x " + AstroPixelProcessor.numberFormat.format(((double) owner.thirdZoomValue) / 1000) + " ");
        }
    }
}
