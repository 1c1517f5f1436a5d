/*
 * Refreshes the color mixer panel, clears the viewer, then starts the layout refresh suited to the
 * active viewer.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Runnable that refreshes the ColorMixer and then the layout.
 *
 */
class PanelRefreshTask implements Runnable
{

	final ColorMixer panel;
	
	PanelRefreshTask(ColorMixer p)
	{
		panel = p;
	}
	
	public void run()
	{
		panel.refresh();
		IntegrationController.clearViewer();
		// The OpenGL viewer is relaid out directly; otherwise a refresh is scheduled through
		// LayoutResizeListener.
		if(AstroPixelProcessor.openGlViewerActive) {ChartLayoutManager.relayout(true);}
		else {LayoutResizeListener.scheduleRefresh(true);}
	}
	
}
