/*
 * Keeps the owner's second zoom value and its "x" label in step with a slider, showing the integer
 * as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SecondZoomSliderListener implements ChangeListener {
    final ColorMixer owner;

    SecondZoomSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every event updates; 3000 shows as
        // 3.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.secondZoomValue = js.getValue();
            owner.secondZoomLabel.setText("x " + AstroPixelProcessor.numberFormat.format(((double) owner.secondZoomValue) / 1000) + " ");
        }
    }
}
