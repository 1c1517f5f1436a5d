/*
 * Keeps the owning ColorMixer's background value and its "bg" label in step with a slider, showing
 * the slider's integer as thousandths.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BackgroundSliderListener implements ChangeListener {
    final ColorMixer owner;

    BackgroundSliderListener(ColorMixer owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        JSlider js = (JSlider) ce.getSource();
        // The test holds both during a drag and at release, so every change event writes through;
        // a slider value of 1500 becomes 1.5 after the divide.
        if (!js.getValueIsAdjusting() | js.getValueIsAdjusting()) {
            owner.backgroundValue = js.getValue();
            owner.backgroundLabel.setText("bg " + AstroPixelProcessor.numberFormat.format(((double) owner.backgroundValue) / 1000) + " ");
        }
    }
}
