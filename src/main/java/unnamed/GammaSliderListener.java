/*
 * Hands each gamma slider change to the event queue as a GammaLabelUpdater, which updates the
 * label and may queue a refilter.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GammaSliderListener implements ChangeListener  {
    final ControlPanel owner;

    GammaSliderListener(ControlPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        SwingUtilities.invokeLater(new GammaLabelUpdater(this, event));
    }
}
