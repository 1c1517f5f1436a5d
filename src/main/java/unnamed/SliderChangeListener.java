package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener of the DDP base (BA) slider: the window is centred again and the preview
 * refreshed on the event thread by SliderRefresher.
 */
class SliderChangeListener implements ChangeListener {
    final ControlPanel controlPanel;

    SliderChangeListener(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider event is only queued here; the refresh runs later on the event thread.
        SwingUtilities.invokeLater(new SliderRefresher(this, e));
    }
}
