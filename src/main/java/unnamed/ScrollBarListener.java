package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.SwingUtilities;

//  ============================================================================
//
//  ScrollBarListener
//
//  ============================================================================
//
//  This class does the work of processing events coming from our scroll bars.
//
//  ============================================================================

class ScrollBarListener implements AdjustmentListener
{
	//  Handy reference to the canvas we are working with.

	final ImageCanvas owner;

	//  ----------------------------------------------------------------------------
	//  Constructor.
	//  ----------------------------------------------------------------------------

	ScrollBarListener(
		ImageCanvas owner)

	{
		this.owner = owner;
	}

	//  ----------------------------------------------------------------------------
	//  adjustmentValueChanged
	//
	//  We respond to scrolling and panning movements.
	//  ----------------------------------------------------------------------------

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// The cast holds only for AWT Scrollbar sources; any other source would throw
		// ClassCastException.
		Scrollbar scrollbar = (Scrollbar) e.getSource();

		if (IntegrationController.imageCanvas.isDisplayable() != false
				&& (scrollbar == AstroPixelProcessor.glHorizontalBar
						|| scrollbar == AstroPixelProcessor.glVerticalBar))
		{
			//  Horizontal scroll bar moved while zoomed in.

			 if (scrollbar == AstroPixelProcessor.glHorizontalBar)
			{
				// Java binds && tighter than |, so this is "adjusting OR (not adjusting AND all
				// other conditions)". Any event fired while dragging passes, whatever the zoom or
				// offset.
				if (e.getValueIsAdjusting() != false | !e.getValueIsAdjusting()
						&& owner.dragging2 == false && IntegrationController.zoomFactor > 1.0001
						&& ImageCanvas.offsetX == 0 && owner.clipBottom == false)
				{
					// The value is saved before the fraction, so the raw value is kept even when
					// no image is active.
					AstroPixelProcessor.horizontalScrollValue =
								AstroPixelProcessor.glHorizontalBar.getValue();

					//  Compute the fraction of the maximum movement.

					if (ImageCanvas.active)
					{
						// For example, value 300 with maximum 1000 and visible amount 400 gives
						// 300 / 600 = 0.5. If the maximum equals the visible amount, the division
						// by zero gives NaN or Infinity.
						IntegrationController.scrollFractionX =
								(double) AstroPixelProcessor.glHorizontalBar.getValue() /
								(AstroPixelProcessor.glHorizontalBar.getMaximum() -
								AstroPixelProcessor.glHorizontalBar.getVisibleAmount());
					}

					// clipTop is set before the redraw is queued, so the display task sees it.
					owner.clipTop = true;
					SwingUtilities.invokeLater(new HorizontalDisplayTask(this));
				}
			}

			if (scrollbar == AstroPixelProcessor.glVerticalBar)
			{
				// The same precedence applies here as for the horizontal bar.
				if (e.getValueIsAdjusting() != false | !e.getValueIsAdjusting()
						&& owner.dragging2 == false && IntegrationController.zoomFactor > 1.0001
						&& ImageCanvas.offsetY == 0 && owner.clipBottom == false)
				{
					AstroPixelProcessor.verticalScrollValue =
							AstroPixelProcessor.glVerticalBar.getValue();

					//  Compute the fraction of the maximum movement.

					if (ImageCanvas.active)
					{
						IntegrationController.scrollFractionY =
								(double) AstroPixelProcessor.glVerticalBar.getValue() /
								(AstroPixelProcessor.glVerticalBar.getMaximum() -
								AstroPixelProcessor.glVerticalBar.getVisibleAmount());
					}

					owner.clipTop = true;
					SwingUtilities.invokeLater(new VerticalDisplayTask(this));
				}
			}

			//  Once the scroll bar has settled, start a pan; while it is
			//  still being adjusted, end the pan and cancel preloading.

			if (!scrollbar.getValueIsAdjusting())
			{
				// A pan only starts when a preview is pending and no preview or stage one/three
				// work is running.
				if (IntegrationController.previewPending != false &&
							IntegrationController.previewBusy == false &&
							IntegrationController.stageThreeActive == false &&
							IntegrationController.stageOneActive == false)
				{
					IntegrationController.imageCanvas.beginPan(5);
				}
			}
			else if (scrollbar.getValueIsAdjusting())
			{
				IntegrationController.scrolling = true;
				IntegrationController.imageCanvas.endPan();
				ImageCanvas.cancelPreload();
			}
		}
	}
}
