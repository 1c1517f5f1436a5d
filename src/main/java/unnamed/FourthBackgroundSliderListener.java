/*
 * Keeps the owner's fourth background value and its "bg" label in step with a slider, showing the
 * slider's integer as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FourthBackgroundSliderListener implements ChangeListener {
    final ColorMixer owner;

    FourthBackgroundSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every change event writes through;
        // 250 becomes 0.25 after the divide.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.fourthBackgroundValue = js.getValue();
            owner.fourthBackgroundLabel.setText("bg " + AstroPixelProcessor.numberFormat.format(((double) owner.fourthBackgroundValue) / 1000) + " ");
        }
    }
}
