/*
 * Appends the current CorrectionPanel.statusText, the star count or reuse notice, to the log.
 */
package unnamed;

class ShowStarCountMessage implements Runnable
{
	final CalibrateStarColorsTask worker;
	
	ShowStarCountMessage(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append( CorrectionPanel.statusText );
	}
}
