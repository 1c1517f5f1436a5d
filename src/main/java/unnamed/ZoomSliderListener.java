/*
 * Keeps the owner's main zoom value and its "x" label in step with a slider, showing the integer
 * as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ZoomSliderListener implements ChangeListener {
    final ColorMixer owner;

    ZoomSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every event updates; 2000 shows as
        // 2.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.zoomValue = js.getValue();
            owner.zoomLabel.setText("x " + AstroPixelProcessor.numberFormat.format(((double) owner.zoomValue) / 1000) + " ");
        }
    }
}
