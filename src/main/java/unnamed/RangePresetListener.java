/*
 * Applies a named preset to the low and high sliders of the colour range chosen in the range
 * selector. The preset text is compared in turn with the panel's preset strings, and the first
 * match sets both sliders. If no string matches, nothing changes. The sliders work in units of
 * 1/100000, so a level L becomes (int)(L * 100000), truncated toward zero. Only the sliders are
 * set here; the stored values and labels are not written by this method.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RangePresetListener implements ActionListener {
    final SelectiveColorPanel dialog;

    RangePresetListener(SelectiveColorPanel dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent evt) {
        int rangeItem = dialog.rangeSelector.getSelectedIndex();
        // The preset is read from the combo box of the selected range, so each range keeps its own
        // preset choice.
        String presetText = (String) dialog.presetSelectors[rangeItem].getItemAt(dialog.presetSelectors[rangeItem].getSelectedIndex());
        // In the zero-background presets, low goes to 0 and high goes to the sky background plus
        // zero to three noise levels. With skyBackground 0.125 and noiseLevel 0.0625, the
        // two-noise preset sets high to (int)(0.25 * 100000) = 25000.
        if (presetText.equals(dialog.presetZeroBackground)) {
            dialog.lowSliders[rangeItem].setValue(0);
            dialog.highSliders[rangeItem].setValue((int) (dialog.skyBackground * 100000.0));
        } else
        if (presetText.equals(dialog.presetZeroBackgroundNoise1)) {
            dialog.lowSliders[rangeItem].setValue(0);
            dialog.highSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 1.0)) * 100000.0));
        } else
        if (presetText.equals(dialog.presetZeroBackgroundNoise2)) {
            dialog.lowSliders[rangeItem].setValue(0);
            dialog.highSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 2.0)) * 100000.0));
        } else
        if (presetText.equals(dialog.presetZeroBackgroundNoise3)) {
            dialog.lowSliders[rangeItem].setValue(0);
            dialog.highSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 3.0)) * 100000.0));
        } else
        if (presetText.equals(dialog.presetBackground25)) {
            dialog.lowSliders[rangeItem].setValue((int) (dialog.skyBackground * 100000.0));
            dialog.highSliders[rangeItem].setValue(25000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise1At25)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 1.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(25000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise2At25)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 2.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(25000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise3At25)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 3.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(25000);
        } else
        if (presetText.equals(dialog.presetBackground50)) {
            dialog.lowSliders[rangeItem].setValue((int) (dialog.skyBackground * 100000.0));
            dialog.highSliders[rangeItem].setValue(50000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise1At50)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 1.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(50000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise2At50)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 2.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(50000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise3At50)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 3.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(50000);
        } else
        if (presetText.equals(dialog.presetBackground75)) {
            dialog.lowSliders[rangeItem].setValue((int) (dialog.skyBackground * 100000.0));
            dialog.highSliders[rangeItem].setValue(75000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise1At75)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 1.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(75000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise2At75)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 2.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(75000);
        } else
        if (presetText.equals(dialog.presetBackgroundNoise3At75)) {
            dialog.lowSliders[rangeItem].setValue((int) ((dialog.skyBackground + (dialog.noiseLevel * 3.0)) * 100000.0));
            dialog.highSliders[rangeItem].setValue(75000);
        } else
        if (presetText.equals(dialog.presetRange25To100)) {
            dialog.lowSliders[rangeItem].setValue(25000);
            dialog.highSliders[rangeItem].setValue(100000);
        } else
        if (presetText.equals(dialog.presetRange50To100)) {
            dialog.lowSliders[rangeItem].setValue(50000);
            dialog.highSliders[rangeItem].setValue(100000);
        } else
        if (presetText.equals(dialog.presetRange75To100)) {
            dialog.lowSliders[rangeItem].setValue(75000);
            dialog.highSliders[rangeItem].setValue(100000);
        } else
        if (presetText.equals(dialog.presetRange0To100)) {
            dialog.lowSliders[rangeItem].setValue(0);
            dialog.highSliders[rangeItem].setValue(100000);
        }
    }
}
