/*
 * Keeps the owner's fifth zoom value and its "x" label in step with a slider, showing the integer
 * as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FifthZoomSliderListener implements ChangeListener {
    final ColorMixer owner;

    FifthZoomSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every event updates; a slider value
        // of 2500 shows as 2.5.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.fifthZoomValue = js.getValue();
            owner.fifthZoomLabel.setText("x " + AstroPixelProcessor.numberFormat.format(((double) owner.fifthZoomValue) / 1000) + " ");
        }
    }
}
