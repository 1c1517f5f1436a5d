package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Adjustable;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Records the preview scroll position from either the AWT Scrollbar pair or the Adjustable pair,
 * chosen by the canvas flags. It renders when a drag ends and cancels work while a drag is in
 * progress.
 */
public class ScrollBarAdjustmentListener implements AdjustmentListener{
    final IntegrationController owner;
    
    public ScrollBarAdjustmentListener(IntegrationController owner){
        this.owner = owner;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (AstroPixelProcessor.useAwtCanvas && AstroPixelProcessor.awtCanvasAvailable) {
                    // This cast is valid only in the AWT canvas mode, where the event source must
                    // be a java.awt.Scrollbar.
                    Scrollbar scrollBar = (Scrollbar) e.getSource();
                    // Events from any other scroll bar are ignored.
                    if (scrollBar == AstroPixelProcessor.awtHorizontalScrollbar || scrollBar == AstroPixelProcessor.awtVerticalScrollbar) {
                        AstroPixelProcessor.scrollX = AstroPixelProcessor.awtHorizontalScrollbar.getValue();
                        AstroPixelProcessor.scrollY = AstroPixelProcessor.awtVerticalScrollbar.getValue();
                        // The fractions are updated only when both positions are nonzero. Reaching
                        // the left or top edge on either axis therefore keeps the previous
                        // fractions.
                        if (IntegrationController.previewBlurrer.blurredSamples != null && AstroPixelProcessor.scrollX != 0 && AstroPixelProcessor.scrollY != 0) {
                            // This is the fraction of the scrollable range: value 300 with maximum
                            // 1300 and visible amount 300 gives 0.3. If the maximum equals the
                            // visible amount, the double division yields NaN or infinity instead
                            // of throwing.
                            IntegrationController.scrollFractionX = (double) AstroPixelProcessor.awtHorizontalScrollbar.getValue() / (AstroPixelProcessor.awtHorizontalScrollbar.getMaximum() - AstroPixelProcessor.awtHorizontalScrollbar.getVisibleAmount());
                            IntegrationController.scrollFractionY = (double) AstroPixelProcessor.awtVerticalScrollbar.getValue() / (AstroPixelProcessor.awtVerticalScrollbar.getMaximum() - AstroPixelProcessor.awtVerticalScrollbar.getVisibleAmount());
                        }
                        // Renders once the drag is released, and only if auto refresh is on and no
                        // blur, stack or frame load is running.
                        if (!scrollBar.getValueIsAdjusting()) {
                            if (IntegrationController.autoRefresh && !IntegrationController.previewBlurrer.blurBusy && !IntegrationController.stackRunning && !IntegrationController.blurring && !IntegrationController.loadingFrames) {
                                IntegrationController.previewBlurrer.render(25);
                            }
                        } else if (scrollBar.getValueIsAdjusting()) {
                            // while dragging, stop pending rendering work
                            IntegrationController.scrollAdjusting = true;
                            IntegrationController.previewBlurrer.cancelRender();
                            if (IntegrationController.stackTask != null) {
                                // The stack task is interrupted and the reference dropped, so a
                                // later check sees no task.
                                IntegrationController.stackTask.cancel(true);
                                IntegrationController.stackTask = null;
                            }
                        }
                    }
                } else {
                    // In this mode the source only needs to implement Adjustable.
                    Adjustable scrollBar = (Adjustable) e.getSource();
                    if (scrollBar == AstroPixelProcessor.horizontalScrollBar || scrollBar == AstroPixelProcessor.verticalScrollBar) {
                        AstroPixelProcessor.scrollX = AstroPixelProcessor.horizontalScrollBar.getValue();
                        AstroPixelProcessor.scrollY = AstroPixelProcessor.verticalScrollBar.getValue();
                        if (IntegrationController.previewBlurrer.blurredSamples != null && AstroPixelProcessor.scrollX != 0 && AstroPixelProcessor.scrollY != 0) {
                            IntegrationController.scrollFractionX = (double) AstroPixelProcessor.horizontalScrollBar.getValue() / (AstroPixelProcessor.horizontalScrollBar.getMaximum() - AstroPixelProcessor.horizontalScrollBar.getVisibleAmount());
                            IntegrationController.scrollFractionY = (double) AstroPixelProcessor.verticalScrollBar.getValue() / (AstroPixelProcessor.verticalScrollBar.getMaximum() - AstroPixelProcessor.verticalScrollBar.getVisibleAmount());
                        }
                        // This branch reads the adjusting flag from the event, not from the scroll
                        // bar.
                        if (!e.getValueIsAdjusting()) {
                            if (IntegrationController.autoRefresh && !IntegrationController.previewBlurrer.blurBusy && !IntegrationController.stackRunning && !IntegrationController.blurring && !IntegrationController.loadingFrames) {
                                IntegrationController.previewBlurrer.render(25);
                            }
                        } else if (e.getValueIsAdjusting()) {
                            // while dragging, stop pending rendering work
                            IntegrationController.scrollAdjusting = true;
                            IntegrationController.previewBlurrer.cancelRender();
                            if (IntegrationController.stackTask != null) {
                                // The stack task is interrupted and the reference dropped, so a
                                // later check sees no task.
                                IntegrationController.stackTask.cancel(true);
                                IntegrationController.stackTask = null;
                            }
                        }
                    }
                }
            }
    
}
