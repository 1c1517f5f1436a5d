/*
 * Tracks scroll bar movement over the image view and keeps shared scroll state in step with it.
 * One branch serves the OpenGL bars when OpenGL is both available and the active viewer, and the
 * other serves the CPU bars. Each branch reads both bars of its pair into the static horizontal
 * and vertical scroll values and, when an image is rendered, stores each bar's fraction of its
 * scrollable range. Once a movement settles it may start a render progress on the image panel.
 * While a drag is under way it sets scrollAdjusting, stops that progress and cancels any comet
 * search task.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Adjustable;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class ScrollBarAdjustmentListener implements AdjustmentListener{
    final IntegrationController owner;
    
    public ScrollBarAdjustmentListener(IntegrationController owner){
        this.owner = owner;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // In either branch, an event whose source is not one of that pair's two bars changes
        // nothing.
        if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
                    // The source is cast to java.awt.Scrollbar here, so this branch expects its
                    // events to come from AWT Scrollbar sources.
                    Scrollbar scrollBar = (Scrollbar) e.getSource();
                    if (scrollBar == AstroPixelProcessor.glHorizontalBar || scrollBar == AstroPixelProcessor.glVerticalBar) {
                        // Both bars are read whichever one fired, so the stored pair always
                        // reflects the position on both axes.
                        AstroPixelProcessor.horizontalScrollValue = AstroPixelProcessor.glHorizontalBar.getValue();
                        AstroPixelProcessor.verticalScrollValue = AstroPixelProcessor.glVerticalBar.getValue();
                        // When either value is 0 the fractions are not written and keep whatever
                        // they last held.
                        if (IntegrationController.imagePanel.renderedImage != null && AstroPixelProcessor.horizontalScrollValue != 0 && AstroPixelProcessor.verticalScrollValue != 0) {
                            // The denominator is the largest value the bar can reach; e.g. value
                            // 300, maximum 1000, visible 400 gives 300 / 600 = 0.5. The double
                            // cast avoids integer division.
                            IntegrationController.scrollFractionX = (double) AstroPixelProcessor.glHorizontalBar.getValue() / (AstroPixelProcessor.glHorizontalBar.getMaximum() - AstroPixelProcessor.glHorizontalBar.getVisibleAmount());
                            IntegrationController.scrollFractionY = (double) AstroPixelProcessor.glVerticalBar.getValue() / (AstroPixelProcessor.glVerticalBar.getMaximum() - AstroPixelProcessor.glVerticalBar.getVisibleAmount());
                        }
                        // Rendering restarts only when autoRefresh is on and no mouse action,
                        // stack run, blur or frame load is under way; the argument 25 is passed to
                        // startProgress unchanged.
                        if (!scrollBar.getValueIsAdjusting()) {
                            if (IntegrationController.autoRefresh && !IntegrationController.imagePanel.mouseBusy && !IntegrationController.stackRunning && !IntegrationController.blurring && !IntegrationController.loadingFrames) {
                                IntegrationController.imagePanel.startProgress(25);
                            }
                        } else if (scrollBar.getValueIsAdjusting()) {
                            // while dragging, stop pending rendering work
                            IntegrationController.scrollAdjusting = true;
                            // This listener only ever sets scrollAdjusting to true, never back to
                            // false.
                            IntegrationController.imagePanel.stopProgress();
                            if (IntegrationController.cometSearchTask != null) {
                                // cancel(true) lets a running search be interrupted, and nulling
                                // the field marks that no search is pending.
                                IntegrationController.cometSearchTask.cancel(true);
                                IntegrationController.cometSearchTask = null;
                            }
                        }
                    }
                } else {
                    // This branch mirrors the OpenGL one, using cpuHorizontalBar and
                    // cpuVerticalBar instead.
                    Adjustable scrollBar = (Adjustable) e.getSource();
                    if (scrollBar == AstroPixelProcessor.cpuHorizontalBar || scrollBar == AstroPixelProcessor.cpuVerticalBar) {
                        AstroPixelProcessor.horizontalScrollValue = AstroPixelProcessor.cpuHorizontalBar.getValue();
                        AstroPixelProcessor.verticalScrollValue = AstroPixelProcessor.cpuVerticalBar.getValue();
                        if (IntegrationController.imagePanel.renderedImage != null && AstroPixelProcessor.horizontalScrollValue != 0 && AstroPixelProcessor.verticalScrollValue != 0) {
                            // Same fraction as in the OpenGL branch: value divided by maximum
                            // minus visible amount, kept unchanged when either value is 0.
                            IntegrationController.scrollFractionX = (double) AstroPixelProcessor.cpuHorizontalBar.getValue() / (AstroPixelProcessor.cpuHorizontalBar.getMaximum() - AstroPixelProcessor.cpuHorizontalBar.getVisibleAmount());
                            IntegrationController.scrollFractionY = (double) AstroPixelProcessor.cpuVerticalBar.getValue() / (AstroPixelProcessor.cpuVerticalBar.getMaximum() - AstroPixelProcessor.cpuVerticalBar.getVisibleAmount());
                        }
                        // Unlike the OpenGL branch, the adjusting state is read from the event
                        // rather than from the bar.
                        if (!e.getValueIsAdjusting()) {
                            if (IntegrationController.autoRefresh && !IntegrationController.imagePanel.mouseBusy && !IntegrationController.stackRunning && !IntegrationController.blurring && !IntegrationController.loadingFrames) {
                                IntegrationController.imagePanel.startProgress(25);
                            }
                        } else if (e.getValueIsAdjusting()) {
                            // while dragging, stop pending rendering work
                            IntegrationController.scrollAdjusting = true;
                            IntegrationController.imagePanel.stopProgress();
                            if (IntegrationController.cometSearchTask != null) {
                                IntegrationController.cometSearchTask.cancel(true);
                                IntegrationController.cometSearchTask = null;
                            }
                        }
                    }
                }
            }
    
}
