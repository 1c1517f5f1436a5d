/*
 * Re-centres a slider on its current value after a change, relabels its ends and middle, and
 * queues a preview filter run once the slider stops adjusting. The window width depends on the
 * control panel's displayMode and on PreviewFilterWorker.stageFourLevel. The window is then
 * shifted to fit within 0 to dataRange / scaleFactor. The pedestal from the preview model is shown
 * on the centre label.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SliderRefresher implements Runnable {
    final ChangeEvent changeEvent;
    final SliderChangeListener owner;

    SliderRefresher(SliderChangeListener owner, ChangeEvent changeEvent) {
        this.owner = owner;
        this.changeEvent = changeEvent;
    }

    @Override
    public void run() {
        double previewValue = PreviewFilterWorker.previewModel.getPedestal();
        int sliderValue = this.owner.controlPanel.slider.getValue();
        // The window shrinks by a factor of 16 per zoom level above 1; for example, with dataRange
        // 4096 and stageFourLevel 2 it is 256.
        double windowSize = this.owner.controlPanel.dataRange / Math.pow(16.0, PreviewFilterWorker.stageFourLevel - 1);
        // Modes 0, 1 and 2 use the data-range window and mode 4 uses a fixed base of 1,000,000;
        // any other mode leaves the width at -1.
        int windowWidth = -1;
        if (this.owner.controlPanel.displayMode == 0) {
           windowWidth = (int)Math.round(windowSize);
        } else if (this.owner.controlPanel.displayMode == 1 | this.owner.controlPanel.displayMode == 2) {
           windowWidth = (int)Math.round(windowSize);
        } else if (this.owner.controlPanel.displayMode == 4) {
           windowWidth = (int)Math.round(1.0E6 / Math.pow(16.0, PreviewFilterWorker.stageFourLevel - 1));
        }

        // center the slider range on the current value, clamped to the data range
        int lowerBound = (int)Math.round(sliderValue - 0.5D * windowWidth);
        int upperBound = (int)Math.round(sliderValue + 0.5D * windowWidth);
        // With value 100 and width 256, the window -28 to 228 is shifted to 0 to 256, so the width
        // is kept.
        if (lowerBound < 0) {
           lowerBound = 0;
           upperBound = windowWidth;
        }

        // The top is capped at dataRange / scaleFactor and the bottom is moved down by the full
        // width.
        if (upperBound > this.owner.controlPanel.dataRange / this.owner.controlPanel.scaleFactor) {
           upperBound = (int)Math.round(this.owner.controlPanel.dataRange / this.owner.controlPanel.scaleFactor);
           lowerBound = upperBound - windowWidth;
        }

        this.owner.controlPanel.labelTable.clear();
        // sliderMin and sliderMax keep the new bounds for the label code below.
        this.owner.controlPanel.slider.setMaximum(upperBound);
        this.owner.controlPanel.slider.setMinimum(lowerBound);
        this.owner.controlPanel.sliderMin = lowerBound;
        this.owner.controlPanel.sliderMax = upperBound;
        // Mode 4 labels show the bounds multiplied back by scaleFactor, while modes 0 to 2 show
        // raw slider values in their own formats.
        if (this.owner.controlPanel.displayMode == 0) {
           this.owner.controlPanel.centerLabel.setText("BA:" + this.owner.controlPanel.defaultFormat.format(previewValue));
           this.owner.controlPanel.minLabel.setText(this.owner.controlPanel.defaultFormat.format(this.owner.controlPanel.sliderMin));
           this.owner.controlPanel.maxLabel.setText(this.owner.controlPanel.defaultFormat.format(this.owner.controlPanel.sliderMax));
        } else if (this.owner.controlPanel.displayMode == 1 | this.owner.controlPanel.displayMode == 2) {
           this.owner.controlPanel.centerLabel.setText("BA:" + this.owner.controlPanel.alternateFormat.format(previewValue));
           this.owner.controlPanel.minLabel.setText(this.owner.controlPanel.alternateFormat.format(this.owner.controlPanel.sliderMin));
           this.owner.controlPanel.maxLabel.setText(this.owner.controlPanel.alternateFormat.format(this.owner.controlPanel.sliderMax));
        } else if (this.owner.controlPanel.displayMode == 4) {
           this.owner.controlPanel.centerLabel.setText("BA:" + this.owner.controlPanel.centerFormat.format(previewValue));
           this.owner.controlPanel.minLabel.setText(this.owner.controlPanel.scaledFormat.format(this.owner.controlPanel.sliderMin * this.owner.controlPanel.scaleFactor));
           this.owner.controlPanel.maxLabel.setText(this.owner.controlPanel.scaledFormat.format(this.owner.controlPanel.sliderMax * this.owner.controlPanel.scaleFactor));
        }

        // Labels are keyed at the minimum, the midpoint and the maximum; bounds 0 and 256 put the
        // centre label at 128.
        this.owner.controlPanel.labelTable.put((int)(0.0D + this.owner.controlPanel.sliderMin), this.owner.controlPanel.minLabel);
        this.owner.controlPanel.labelTable.put((int)(this.owner.controlPanel.sliderMin + (this.owner.controlPanel.sliderMax - this.owner.controlPanel.sliderMin) / 2.0D), this.owner.controlPanel.centerLabel);
        this.owner.controlPanel.labelTable.put((int)(this.owner.controlPanel.sliderMax - 0.0D), this.owner.controlPanel.maxLabel);
        this.owner.controlPanel.slider.repaint();
        // getValueIsAdjusting is true during a drag, so the filter is queued only once the knob is
        // released; the event source must be a JSlider.
        if (!((JSlider)this.changeEvent.getSource()).getValueIsAdjusting()) {
           PreviewFilterWorker.queueFilter(false);
        }

     }
}
