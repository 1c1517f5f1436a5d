package unnamed;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

//  ============================================================================
//
//  MONITOR: ConsoleAutoScrollListener
//
//  ============================================================================
//
//  This class listens for scroll bar dragging in the console window and checks
//  whether the visible portion reaches the bottom of the text.  If the user's
//  output window is at the bottom, autoscrolling is re-enabled, and if it is
//  not at the bottom, autoscrolling is turned off.
//
//  ============================================================================

class ConsoleAutoScrollListener
			implements AdjustmentListener
{
	final ConsolePanel owner;

	//  --------------------------------------------------------------------------
	//  Constructor
	//  --------------------------------------------------------------------------

	ConsoleAutoScrollListener(
			ConsolePanel consolePanel)
	{
		this.owner = consolePanel;
	}

	//  --------------------------------------------------------------------------
	//  adjustmentValueChanged
	//
	//  --------------------------------------------------------------------------

	@Override
	public void adjustmentValueChanged(
		AdjustmentEvent av)
	{
		int adjustMax;
		int adjustVisible;

		// Only reacts while the user is dragging the thumb, so wheel, arrow and programmatic
		// scrolls leave autoScroll unchanged.
		if (av.getValueIsAdjusting() != false)
		{
			if (av.getAdjustmentType() == AdjustmentEvent.TRACK)
			{
				adjustMax = owner.consoleScroll.getVerticalScrollBar().getModel().getMaximum();
				adjustVisible = owner.consoleScroll.getVerticalScrollBar().getModel().getExtent();

				// For example, with maximum 1000 and extent 200, a value below 799 turns
				// autoScroll off, and 799 or more turns it back on. The 1-pixel margin counts the
				// last position as the bottom.
				if (owner.consoleScroll.getVerticalScrollBar().getValue() < adjustMax - adjustVisible - 1)
				{
					if (owner.autoScroll != false)
					{
						owner.autoScroll = false;
					}
				}
				else 
				{
					if (owner.autoScroll == false)
					{
						owner.autoScroll = true;
					}
				}
			}
		}
	}
}
