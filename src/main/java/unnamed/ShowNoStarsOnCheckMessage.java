/*
 * Logs the same fixed "no stars detected" notice, used when refining a box's star list returns
 * false.
 */
package unnamed;

class ShowNoStarsOnCheckMessage implements Runnable
{
	final CalibrateStarColorsTask worker;
	
	ShowNoStarsOnCheckMessage(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append( "no stars detected..." + System.lineSeparator() + System.lineSeparator() );
	}
}
