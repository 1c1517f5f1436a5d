/*
 * Runs on the event thread to redraw the gamma label from the slider, and queues a preview
 * refilter once dragging has stopped.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class GammaLabelUpdater implements Runnable {
    final ChangeEvent event;
    final GammaSliderListener listener;

    GammaLabelUpdater(GammaSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.event = e;
    }

    @Override
    public void run() {
        // A slider value of 2000 gives 10^2/100 = 1.0, and higher slider values give smaller
        // gamma.
        listener.owner.gammaLabel.setText("G:" + listener.owner.gammaFormat.format((Math.pow(10, (-1.0 * listener.owner.gammaSlider.getValue() + 4000) / 1000)) / 100) + " ");
        listener.owner.gammaSlider.repaint();
        if (((JSlider) event.getSource()).getValueIsAdjusting() == false) {
            PreviewFilterWorker.queueFilter(false);
        }
    }
}
