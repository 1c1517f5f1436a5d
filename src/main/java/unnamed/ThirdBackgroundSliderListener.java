/*
 * Keeps the owner's third background value and its "bg" label in step with a slider, showing the
 * slider's integer as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThirdBackgroundSliderListener implements ChangeListener {
    final ColorMixer owner;

    ThirdBackgroundSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every change event writes through;
        // 1200 becomes 1.2 after the divide.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.thirdBackgroundValue = js.getValue();
            owner.thirdBackgroundLabel.setText("bg " + AstroPixelProcessor.numberFormat.format(((double) owner.thirdBackgroundValue) / 1000) + " ");
        }
    }
}
