/*
 * Keeps the owner's fourth zoom value and its "x" label in step with a slider, showing the integer
 * as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FourthZoomSliderListener implements ChangeListener {
    final ColorMixer owner;

    FourthZoomSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every event updates; 1000 shows as
        // 1.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.fourthZoomValue = js.getValue();
            owner.fourthZoomLabel.setText("x " + AstroPixelProcessor.numberFormat.format(((double) owner.fourthZoomValue) / 1000) + " ");
        }
    }
}
