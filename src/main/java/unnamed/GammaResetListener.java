/*
 * Handles the reset-gamma command by putting the slider back to 2000 and rewriting the label.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GammaResetListener implements ActionListener {
    final ControlPanel owner;

    GammaResetListener(ControlPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if ("resetGammaValue".equals(event.getActionCommand())) {
            owner.gammaSlider.setValue(2000);
            // The label uses the same formula as GammaLabelUpdater, so slider 2000 shows gamma
            // 1.0.
            owner.gammaLabel.setText("G:" + owner.gammaFormat.format((Math.pow(10, (-1.0 * owner.gammaSlider.getValue() + 4000) / 1000)) / 100) + " ");
        }
    }
}
