package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Runnable that refreshes the ProcessingPanel and then the layout.
 *
 */
class PanelRefreshTask implements Runnable
{

	final ProcessingPanel panel;
	
	PanelRefreshTask(ProcessingPanel p)
	{
		panel = p;
	}
	
	/**
	 * Refreshes the panel, resets the controller state, then lays out again in the mode that is
	 * active.
	 */
	public void run()
	{
		panel.refresh();
		IntegrationController.resetAll();
		if(AstroPixelProcessor.chartLayoutMode) {ChartLayoutManager.relayout(true);}
		else {LayoutResizeListener.scheduleRefresh(true);}
	}
	
}
