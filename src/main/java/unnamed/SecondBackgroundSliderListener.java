/*
 * Keeps the owner's second background value and its "bg" label in step with a slider, showing the
 * slider's integer as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SecondBackgroundSliderListener implements ChangeListener {
    final ColorMixer owner;

    SecondBackgroundSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every change event writes through;
        // 750 becomes 0.75 after the divide.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.secondBackgroundValue = js.getValue();
            owner.secondBackgroundLabel.setText("bg " + AstroPixelProcessor.numberFormat.format(((double) owner.secondBackgroundValue) / 1000) + " ");
        }
    }
}
