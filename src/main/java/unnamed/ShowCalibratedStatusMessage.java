/*
 * Appends the current CorrectionPanel.statusText to the log area when run on the event thread.
 */
package unnamed;

class ShowCalibratedStatusMessage implements Runnable
{
	final CalibrateStarColorsTask worker;
	
	ShowCalibratedStatusMessage(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append( CorrectionPanel.statusText );
	}
}
